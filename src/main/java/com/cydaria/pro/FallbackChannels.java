/*
 * Chooses the next channel to try after one fails, remembering every failed id across calls.
 * Channels in the preferred language come first in list order, then channels in any language when
 * that is allowed.
 */
package com.cydaria.pro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class FallbackChannels{
    static final class Channel{
        final String id;
        final String name;
        final String language;
        final List<VideoQuality> sources;

        Channel(String id,String name,String language,List<VideoQuality> sources){
            this.id=id;
            this.name=name;
            this.language=language;
            this.sources=VideoQuality.valid(sources);
        }
    }

    private final List<Channel> values;

    private final String preferred;

    private final boolean otherLanguages;

    private final Set<String> exhausted=new HashSet<>();

    FallbackChannels(List<Channel> all,String language,boolean allowOthers){
        values=new ArrayList<>(all);
        preferred=language;
        otherLanguages=allowOthers;
    }

    /**
     * Marks failedId exhausted, then returns the first remaining channel that still has sources
     * after VideoQuality.valid; null means no candidate remains.
     */
    Channel next(String failedId){
        exhausted.add(failedId);
        for(Channel channel:values)
            if(!exhausted.contains(channel.id)&&!channel.sources.isEmpty()&&preferred.equals(channel.language))
                return channel;
        if(otherLanguages)
            for(Channel channel:values)
                if(!exhausted.contains(channel.id)&&!channel.sources.isEmpty())
                    return channel;
        return null;
    }
}
