/*
 * Finds media renderers on the Wi-Fi network and drives them with UPnP SOAP actions. scan sends
 * SSDP M-SEARCH requests from a single discovery thread and collects LOCATION URLs from
 * private-address replies. It then fetches each description through DlnaProtocol.device and hands
 * each parsed device to the Scan listener. load, poll, pause and stop queue on a separate single
 * command thread through submit, so they run one at a time in call order and report through Result
 * on that thread. Every HTTP request goes out on the Wi-Fi Network, and only to private http or
 * https endpoints.
 */
package com.cydaria.pro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;

/** Bound UPnP discovery, control, progress polling, and transfer of the active movie. */
final class DlnaClient implements AutoCloseable{
    /**
     * Scan callbacks run on the discovery thread; found may fire several times, then finished
     * fires at most once, and neither fires once the scan is superseded or the client is closed.
     */
    interface Scan{
        void found(@NonNull DlnaProtocol.Device device);
        void finished(boolean success);
    }

    /**
     * Called on the command thread; value is null and success false when the queued work threw.
     */
    interface Result<T>{
        void complete(@Nullable T value,boolean success);
    }

    /**
     * Renderer snapshot: the CurrentTransportState text and the RelTime position as converted by
     * DlnaProtocol.position, or 0 when the position could not be read.
     */
    static final class Playback{
        final String state;
        final long position;

        Playback(String s,long p){
            state=s;
            position=p;
        }
    }

    private final @NonNull Context context;
    private final @NonNull ExecutorService discovery=Executors.newSingleThreadExecutor();
    private final @NonNull ExecutorService commands=Executors.newSingleThreadExecutor();
    /**
     * Socket of the running scan, published so cancelScan can close it from another thread and
     * unblock receive.
     */
    private volatile @Nullable DatagramSocket socket;
    /**
     * Set only by close; both threads check it before doing work or calling back.
     */
    private volatile boolean closed;
    /**
     * Bumped by each cancelScan; a scan compares its captured value to learn that it was
     * superseded.
     */
    private volatile int scanGeneration;

    DlnaClient(@NonNull Context c){
        context=c.getApplicationContext();
    }

    /**
     * Returns the first network with Wi-Fi transport, or null if there is none, so discovery and
     * control never use another transport.
     */
    private @Nullable Network wifi(){
        ConnectivityManager m=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(m==null)
            return null;
        for(Network n:m.getAllNetworks()){
            NetworkCapabilities c=m.getNetworkCapabilities(n);
            if(c!=null&&c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return n;
        }
        return null;
    }

    /**
     * Closing the socket makes a blocked receive throw at once; the bumped generation keeps that
     * error from being reported to the old listener.
     */
    void cancelScan(){
        scanGeneration++;
        DatagramSocket s=socket;
        if(s!=null)
            s.close();
    }

    /**
     * Cancels any earlier scan first; expected is the generation this scan owns, and every later
     * check compares against it.
     */
    void scan(@NonNull Scan listener){
        cancelScan();
        int expected=scanGeneration;
        discovery.execute(()->{
            Network network=wifi();
            if(network==null){
                if(!closed&&expected==scanGeneration)
                    listener.finished(false);
                return;
            }
            WifiManager.MulticastLock lock=null;
            boolean success=true;
            try{
                WifiManager manager=(WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(manager!=null){
                    lock=manager.createMulticastLock("video-device-discovery");
                    // Without reference counting, the single release in finally frees the lock.
                    lock.setReferenceCounted(false);
                    lock.acquire();
                }
                List<URI> locations=new ArrayList<>();
                Set<String> seen=new HashSet<>();
                try(DatagramSocket current=new DatagramSocket()){
                    // Published before binding so that a cancel during setup can still close it.
                    socket=current;
                    network.bindSocket(current);
                    // The 700 ms timeout lets the loop recheck cancellation and the deadline while
                    // no replies arrive.
                    current.setSoTimeout(700);
                    InetAddress group=InetAddress.getByName("239.255.255.250");
                    // Sends one search for each MediaRenderer device version from 1 to 3, all
                    // before any reply is read.
                    for(int type=1;type<=3;type++){
                        byte[] request=("M-SEARCH * HTTP/1.1\r\n"
                                +"HOST: 239.255.255.250:1900\r\n"
                                +"MAN: \"ssdp:discover\"\r\n"
                                +"MX: 2\r\n"
                                +"ST: urn:schemas-upnp-org:device:MediaRenderer:"+type+"\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII);
                        current.send(new DatagramPacket(request,request.length,group,1900));
                    }
                    long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(4);
                    byte[] buffer=new byte[8192];
                    // Listens for up to 4 seconds, stopping early at 24 distinct locations or when
                    // the scan is cancelled or closed.
                    while(!closed&&expected==scanGeneration&&System.nanoTime()<deadline&&locations.size()<24){
                        DatagramPacket packet=new DatagramPacket(buffer,buffer.length);
                        try{
                            current.receive(packet);
                        }catch(SocketTimeoutException ignored){
                            continue;
                        }
                        // Replies from loopback, multicast or non-private senders are dropped.
                        if(!privateAddress(packet.getAddress()))
                            continue;
                        String response=new String(packet.getData(),packet.getOffset(),packet.getLength(),
                                StandardCharsets.US_ASCII);
                        if(!response.startsWith("HTTP/1.1 200"))
                            continue;
                        for(String line:response.split("\r?\n")){
                            // Header names match case-insensitively; 9 is the length of the prefix
                            // location:.
                            if(!line.regionMatches(true,0,"location:",0,9))
                                continue;
                            try{
                                URI location=new URI(line.substring(9).trim());
                                // Keeps a location only if it is a valid private endpoint whose
                                // host text equals the sender's address, so a hostname or another
                                // machine's address is rejected; seen drops repeats of the same
                                // URL.
                                if(validEndpoint(location)
                                        &&location.getHost().equals(packet.getAddress().getHostAddress())
                                        &&seen.add(location.toString()))
                                    locations.add(location);
                            }catch(Exception ignored){}
                        }
                    }
                }finally{
                    // Cleared so that cancelScan no longer sees a socket that is already closed.
                    socket=null;
                }
                // Descriptions are fetched one at a time after the socket is closed; a device that
                // fails or does not parse is skipped without ending the scan.
                for(URI location:locations){
                    if(closed||expected!=scanGeneration)
                        break;
                    try{
                        DlnaProtocol.Device device=DlnaProtocol.device(location,http(network,location,null,null));
                        if(device!=null)
                            listener.found(device);
                    }catch(Exception ignored){}
                }
            }catch(Exception failed){
                // Any other failure, including the exception that a cancel causes in receive,
                // marks the scan unsuccessful.
                success=false;
            }finally{
                if(lock!=null&&lock.isHeld())
                    lock.release();
                // Reports failure after an exception, as long as this scan was not superseded or
                // closed.
                if(!closed&&expected==scanGeneration)
                    listener.finished(success);
            }
        });
    }

    /**
     * True only for site-local or link-local addresses that are neither loopback nor multicast.
     */
    static boolean privateAddress(@NonNull InetAddress address){
        return !address.isLoopbackAddress()&&!address.isMulticastAddress()
                &&(address.isSiteLocalAddress()||address.isLinkLocalAddress());
    }

    /**
     * Requires http or https with a host, no user info and no fragment, and a host that resolves
     * to a private address; getByName may do a DNS lookup when the host is a name.
     */
    private static boolean validEndpoint(@NonNull URI location)throws Exception{
        return location.getHost()!=null&&location.getRawUserInfo()==null&&location.getFragment()==null
                &&("http".equals(location.getScheme())||"https".equals(location.getScheme()))
                &&privateAddress(InetAddress.getByName(location.getHost()));
    }

    /**
     * Sends a GET when body is null, otherwise a SOAP POST with action quoted in the SOAPAction
     * header; returns the body decoded as UTF-8.
     */
    private @NonNull String http(@Nullable Network network,@NonNull URI url,@Nullable String body,
                                 @Nullable String action)throws Exception{
        if(network==null||!validEndpoint(url))
            throw new IOException("Device unavailable");
        HttpURLConnection c=(HttpURLConnection)network.openConnection(url.toURL());
        try{
            c.setConnectTimeout(3500);
            c.setReadTimeout(3500);
            // Redirects are not followed, so a reply cannot lead the request to a host that
            // validEndpoint has not checked.
            c.setInstanceFollowRedirects(false);
            if(body!=null){
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type","text/xml; charset=\"utf-8\"");
                c.setRequestProperty("SOAPAction","\""+action+"\"");
                byte[] bytes=body.getBytes(StandardCharsets.UTF_8);
                c.setFixedLengthStreamingMode(bytes.length);
                try(OutputStream out=c.getOutputStream()){
                    out.write(bytes);
                }
            }
            // Any status other than 200, including a SOAP fault, fails the call.
            if(c.getResponseCode()!=HttpURLConnection.HTTP_OK)
                throw new IOException("Device rejected request");
            try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){
                byte[] buffer=new byte[4096];
                int read;
                while((read=in.read(buffer))!=-1){
                    // Caps the body at 131072 bytes, throwing before the chunk that would pass
                    // that limit is written.
                    if(out.size()+read>131072)
                        throw new IOException("Device response too large");
                    out.write(buffer,0,read);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        }finally{
            c.disconnect();
        }
    }

    /**
     * Sends action name to the device's control URL; InstanceID 0 goes first, and a field with the
     * same name replaces its value without moving it.
     */
    private @NonNull Document action(@NonNull DlnaProtocol.Device device,@NonNull String name,
                                     @NonNull Map<String,String> fields)throws Exception{
        LinkedHashMap<String,String> all=new LinkedHashMap<>();
        all.put("InstanceID","0");
        all.putAll(fields);
        String response=http(wifi(),device.control,DlnaProtocol.envelope(device.serviceType,name,all),
                device.serviceType+"#"+name);
        return DlnaProtocol.xml(response);
    }

    /**
     * Runs work on the command thread and reports there; after close nothing new runs, and even
     * work already queued drops its callback.
     */
    private <T> void submit(@NonNull Callable<T> work,@NonNull Result<T> result){
        if(closed)
            return;
        commands.execute(()->{
            T value=null;
            boolean ok=false;
            try{
                if(!closed){
                    value=work.call();
                    ok=true;
                }
            }catch(Exception ignored){
            }
            if(!closed)
                result.complete(value,ok);
        });
    }

    /**
     * Best-effort Stop, then SetAVTransportURI and Play, whose failures fail the result, then an
     * optional Seek to the saved position, and finally a state read.
     */
    void load(@NonNull DlnaProtocol.Device device,@NonNull CastVideo movie,@NonNull Result<Playback> result){
        submit(()->{
            try{
                action(device,"Stop",Collections.emptyMap());
            }catch(Exception ignored){
            }
            if(movie.live)
                Thread.sleep(1500);
            LinkedHashMap<String,String> values=new LinkedHashMap<>();
            values.put("CurrentURI",movie.address);
            values.put("CurrentURIMetaData",DlnaProtocol.metadata(movie));
            action(device,"SetAVTransportURI",values);
            action(device,"Play",Collections.singletonMap("Speed","1"));
            // A failed seek leaves playback running rather than failing the load.
            if(movie.positionMs>0){
                try{
                    action(device,"Seek",seekArguments(movie.positionMs));
                }catch(Exception ignored){
                }
            }
            return read(device);
        },result);
    }

    /**
     * Seek fields: Unit REL_TIME and the target time as formatted by DlnaProtocol.time.
     */
    private Map<String,String> seekArguments(long positionMs){
        LinkedHashMap<String,String> values=new LinkedHashMap<>();
        values.put("Unit","REL_TIME");
        values.put("Target",DlnaProtocol.time(positionMs));
        return values;
    }

    /**
     * Transport state is required; the position call is optional and leaves 0 if it fails or does
     * not parse.
     */
    private @NonNull Playback read(@NonNull DlnaProtocol.Device device)throws Exception{
        Document transport=action(device,"GetTransportInfo",Collections.emptyMap());
        String state=DlnaProtocol.text(transport,"CurrentTransportState");
        long position=0;
        try{
            Document info=action(device,"GetPositionInfo",Collections.emptyMap());
            position=DlnaProtocol.position(DlnaProtocol.text(info,"RelTime"));
        }catch(Exception ignored){
        }
        return new Playback(state,position);
    }

    void poll(@NonNull DlnaProtocol.Device device,@NonNull Result<Playback> result){
        submit(()->read(device),result);
    }

    /**
     * Pausing sends no extra field, while resuming sends Play with Speed 1; both return a fresh
     * state read.
     */
    void pause(@NonNull DlnaProtocol.Device device,boolean paused,@NonNull Result<Playback> result){
        submit(()->{
            action(device,paused?"Pause":"Play",paused?Collections.emptyMap():Collections.singletonMap("Speed","1"));
            return read(device);
        },result);
    }

    /**
     * Reads the position before Stop so the value returned is where playback was; the result still
     * fails if Stop itself fails.
     */
    void stop(@NonNull DlnaProtocol.Device device,@NonNull Result<Long> result){
        submit(()->{
            long position=0;
            try{
                position=read(device).position;
            }catch(Exception ignored){
            }
            action(device,"Stop",Collections.emptyMap());
            return position;
        },result);
    }

    /**
     * Sets closed first so in-flight work stops calling back, then cancels discovery and
     * interrupts both threads; the client cannot be reused.
     */
    @Override
    public void close(){
        closed=true;
        cancelScan();
        discovery.shutdownNow();
        commands.shutdownNow();
    }
}
