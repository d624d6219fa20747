/*
 * Translates the app's French interface strings into English. A fixed table is filled once in the
 * static initializer, and english looks a string up, returning it unchanged when there is no
 * entry.
 */
package com.cydaria.pro;

import java.util.HashMap;
import java.util.Map;

final class UiText {
    /**
     * Written only in the static initializer, which the JVM finishes before english can run, so
     * every lookup sees the complete table.
     */
    private final static Map<String, String> VALUES = new HashMap<>();

    static {
        // Keys must match exactly, including punctuation, typographic apostrophes, ellipses,
        // middle dots and trailing spaces, and any other spelling is returned as is. The Unicode
        // escapes keep the keys independent of the source file's encoding.
        VALUES.put("Vos vid\u00E9os. Votre lecteur.", "Your videos. Your player.");
        VALUES.put("Ajouter un lien vid\u00E9o", "Add a video link");
        VALUES.put("+  Ajouter un lien", "+  Add a link");
        VALUES.put("Ajoute un lien vid\u00E9o pour commencer.", "Add a video link to start.");
        VALUES.put("Lien invalide. Ajoute une adresse vid\u00E9o HTTP ou HTTPS.", "Invalid link. Add an HTTP or HTTPS video address.");
        VALUES.put("Annuler", "Cancel");
        VALUES.put("Lecture vid\u00E9o", "Video playback");
        // The leading bullet belongs to both key and value, so a caller must pass it for the
        // lookup to match.
        VALUES.put("\u25CF EN DIRECT", "\u25CF LIVE");
        VALUES.put("Chargement\u2026", "Loading\u2026");
        VALUES.put("En pause", "Paused");
        VALUES.put("Lecture", "Playing");
        VALUES.put("Lecture arr\u00EAt\u00E9e", "Playback stopped");
        VALUES.put("Vid\u00E9o termin\u00E9e", "Video finished");
        VALUES.put("Vid\u00E9o indisponible", "Video unavailable");
        VALUES.put("Reconnexion automatique\u2026", "Reconnecting automatically\u2026");
        VALUES.put("Connexion interrompue\u2026", "Connection interrupted\u2026");
        VALUES.put("Connexion\u2026", "Connecting\u2026");
        VALUES.put("Lire", "Play");
        VALUES.put("Pause", "Pause");
        VALUES.put("Fermer", "Close");
        VALUES.put("Plein \u00E9cran", "Fullscreen");
        VALUES.put("Quitter plein \u00E9cran", "Exit fullscreen");
        // Keys ending in a space are prefixes. A full string such as this prefix followed by a
        // channel name has no entry and comes back untranslated, so only the bare prefix can be
        // looked up.
        VALUES.put("Autre cha\u00EEne : ", "Another channel: ");
        VALUES.put("Lien indisponible ou format non pris en charge. R\u00E9essaie ou ajoute un autre lien.", "Link unavailable or unsupported format. Retry or add another link.");
        VALUES.put("R\u00E9essayer", "Retry");
        // As with the channel prefix, only this exact text with its trailing space matches, and a
        // string like the prefix followed by HD is returned unchanged.
        VALUES.put("Qualit\u00E9 ", "Quality ");
        // Source, Auto and Pause map to themselves, which is the same result the fallback would
        // give.
        VALUES.put("Source", "Source");
        VALUES.put("Auto", "Auto");
        VALUES.put("Changement de qualit\u00E9\u2026", "Changing quality\u2026");
        VALUES.put("Cette qualit\u00E9 est indisponible. La lecture continue.", "This quality is unavailable. Playback continues.");
        // This key shares its opening with the one that ends by suggesting another link. Lookups
        // compare whole strings, so each variant needs its own entry.
        VALUES.put("Lien indisponible ou format non pris en charge. R\u00E9essaie ou choisis une autre qualit\u00E9.", "Link unavailable or unsupported format. Retry or choose another quality.");
        VALUES.put("Reprendre", "Resume");
        VALUES.put("Zoom \u00B7 remplir l\u2019\u00E9cran", "Zoom \u00B7 fill screen");
        VALUES.put("Afficher toute l\u2019image", "Fit entire picture");
        VALUES.put("Caster sur un t\u00E9l\u00E9viseur", "Cast to a TV");
        VALUES.put("G\u00E9rer le Cast", "Manage Cast");
        VALUES.put("Rechercher", "Search");
        VALUES.put("T\u00E9l\u00E9viseur inaccessible \u00B7 v\u00E9rifie le Wi-Fi", "TV unreachable \u00B7 check Wi-Fi");
        VALUES.put("Lecture sur le t\u00E9l\u00E9viseur", "Playing on TV");
        VALUES.put("Lecture TV indisponible \u00B7 arr\u00EAter pour revenir au t\u00E9l\u00E9phone", "TV playback unavailable \u00B7 stop to return to phone");
        VALUES.put("Arr\u00EAter le Cast \u00B7 lire sur le t\u00E9l\u00E9phone", "Stop casting \u00B7 play on phone");
        VALUES.put("Choisis ton t\u00E9l\u00E9viseur.", "Choose your TV.");
        VALUES.put("Autorise l\u2019acc\u00E8s aux appareils du r\u00E9seau pour caster.", "Allow access to network devices to cast.");
        VALUES.put("Recherche\u2026 Allume le t\u00E9l\u00E9viseur et connecte-le au m\u00EAme Wi-Fi.", "Searching\u2026 Turn on the TV and connect it to the same Wi-Fi.");
        VALUES.put("Aucun t\u00E9l\u00E9viseur compatible trouv\u00E9. Active Cast ou le partage multim\u00E9dia sur la TV, puis relance la recherche.", "No compatible TV found. Enable Cast or media sharing on the TV, then search again.");
        VALUES.put("Connecte ce t\u00E9l\u00E9phone au m\u00EAme Wi-Fi que le t\u00E9l\u00E9viseur.", "Connect this phone to the same Wi-Fi as the TV.");
        VALUES.put("Connexion au t\u00E9l\u00E9viseur impossible. V\u00E9rifie le Wi-Fi et r\u00E9essaie.", "Unable to connect to the TV. Check Wi-Fi and try again.");
        VALUES.put("T\u00E9l\u00E9viseur inaccessible. V\u00E9rifie le Wi-Fi.", "TV unreachable. Check Wi-Fi.");
        VALUES.put("Commande non accept\u00E9e par le t\u00E9l\u00E9viseur.", "Command not accepted by the TV.");
        VALUES.put("Impossible d\u2019arr\u00EAter la TV. V\u00E9rifie le r\u00E9seau ou arr\u00EAte la vid\u00E9o sur le t\u00E9l\u00E9viseur.", "Unable to stop the TV. Check the network or stop playback on the TV.");
        VALUES.put("Vid\u00E9o indisponible. Ferme le lecteur et r\u00E9essaie.", "Video unavailable. Close the player and try again.");
        VALUES.put("Lance une vid\u00E9o avant de choisir un t\u00E9l\u00E9viseur.", "Play a video before choosing a TV.");
        VALUES.put("Lien ou format non accept\u00E9 par ce t\u00E9l\u00E9viseur.", "Link or format unsupported by this TV.");
        VALUES.put("La TV ne peut pas lire ce lien. La lecture reprend sur le t\u00E9l\u00E9phone.", "The TV cannot play this link. Playback resumes on the phone.");
        VALUES.put("Entre un lien vid\u00E9o HTTP ou HTTPS valide.", "Enter a valid HTTP or HTTPS video link.");
    }

    /**
     * An unmatched value, including null, which has no mapping here, is returned as passed.
     */
    static String english(String value) {
        return VALUES.getOrDefault(value, value);
    }
}
