/*
 * Resolves an extractor to a stream address by requesting JSON from the URL that
 * VideoQuality.resolver gives and parsing its url field with StreamAddress.parse. resolve makes
 * one blocking request, while cancel, called from another thread, sets a flag and disconnects the
 * live connection. The flag is never reset, so after a cancel every later resolve fails at once.
 */
package com.cydaria.pro;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class QualityResolver{
    /**
     * Marks a failure to reach the resolver at all, as distinct from a refusal, a bad reply or a
     * cancel.
     */
    static final class Unreachable extends IOException{
        Unreachable(@NonNull Throwable cause){
            super("unreachable",cause);
        }
    }

    private volatile boolean cancelled;
    /**
     * Connection of the running resolve, kept so cancel can disconnect it; cleared in finally.
     */
    private volatile @Nullable HttpURLConnection connection;

    @NonNull String resolve(@Nullable String extractor)throws Exception{
        String url=VideoQuality.resolver(extractor);
        if(url==null||cancelled)
            throw new IOException("resolver");
        HttpURLConnection current=(HttpURLConnection)new URI(url).toURL().openConnection();
        connection=current;
        try{
            current.setConnectTimeout(8000);
            current.setReadTimeout(12000);
            current.setInstanceFollowRedirects(false);
            current.setUseCaches(false);
            current.setRequestProperty("Accept","application/json");
            int status;
            try{
                status=current.getResponseCode();
            }catch(IOException e){
                // A connect error becomes Unreachable unless cancel caused it.
                throw cancelled?new IOException("cancelled"):new Unreachable(e);
            }
            if(cancelled||status!=HttpURLConnection.HTTP_OK)
                throw new IOException("unavailable");
            try(InputStream input=current.getInputStream();
                ByteArrayOutputStream output=new ByteArrayOutputStream()){
                byte[] buffer=new byte[2048];
                int read,total=0;
                while((read=input.read(buffer))!=-1){
                    total+=read;
                    // Caps the reply at 32768 bytes; the cancelled check also ends a read that is
                    // still running after cancel.
                    if(cancelled||total>32768)throw new IOException("response");
                    output.write(buffer,0,read);
                }
                String parsed=StreamAddress.parse(new JSONObject(new String(output.toByteArray(),StandardCharsets.UTF_8))
                        .optString("url"));
                if(parsed==null||cancelled)throw new IOException("video");
                return parsed;
            }
        }finally{
            current.disconnect();
            connection=null;
        }
    }

    void cancel(){
        cancelled=true;
        HttpURLConnection current=connection;
        if(current!=null)
            current.disconnect();
    }
}
