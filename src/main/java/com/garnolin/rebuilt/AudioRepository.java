/*
 * Provides verified, cached per-ayah audio files for one reciter. The constructor loads either an
 * MD5 manifest or a cloud JSON manifest of URLs. `get` then returns a cached file if it still
 * verifies; otherwise it copies the file from bundled assets or downloads it into a temporary
 * file, checks it and renames it into place. A static map of lock objects, shared by all
 * instances, serializes work on the same reciter and file name.
 */
package com.garnolin.rebuilt;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioRepository {
    public static final String BASE="https://everyayah.com/data/Alafasy_128kbps/";
    /**
     * Keys are the reciter id plus the file name, and entries are never removed, so the map grows
     * by one object per distinct file requested.
     */
    private static final ConcurrentHashMap<String,Object> locks=new ConcurrentHashMap<>();
    public final Reciters.Reciter reciter; private final Context context; private final QuranRepository quran;
    private final Map<String,String> hashes=new HashMap<>(); private final Map<String,String> urls=new HashMap<>();
    public AudioRepository(Context ctx,QuranRepository q){this(ctx,q,Reciters.ALL.get(0));}
    public AudioRepository(Context ctx,QuranRepository q,Reciters.Reciter r){context=ctx.getApplicationContext();quran=q;reciter=r;try{
        // Any parse or validation failure becomes an `IllegalStateException`, so a repository with
        // no usable mapping is never constructed.
        if(r.cloud())loadCloudManifest(); else loadHashes(r.manifestAsset());}catch(Exception e){throw new IllegalStateException("Reciter mapping data unavailable",e);}}
    private void loadCloudManifest()throws Exception{JSONObject root=new JSONObject(new String(QuranRepository.read(context,reciter.manifestAsset()),StandardCharsets.UTF_8));JSONObject data=root.getJSONObject("data"); JSONObject edition=data.getJSONObject("edition");
        // The manifest is accepted only if every level matches exactly: the edition and type, 114
        // surahs in order, and per-surah ayah counts equal to `quran`'s. Every URL must be HTTPS
        // on the expected CDN host, with the reciter folder in its path, for 6236 URLs in total.
        if(!edition.getString("identifier").equals(reciter.folder)||!edition.getString("type").equals("versebyverse"))throw new IOException("Wrong recitation edition");
        JSONArray ss=data.getJSONArray("surahs");if(ss.length()!=114)throw new IOException("Incomplete reciter mapping");
        for(int surah=0;surah<ss.length();surah++){JSONObject s=ss.getJSONObject(surah);int sn=s.getInt("number");JSONArray as=s.getJSONArray("ayahs");
            if(sn!=surah+1||as.length()!=quran.surah(sn).count)throw new IOException("Invalid surah mapping");
            for(int a=0;a<as.length();a++){JSONObject ay=as.getJSONObject(a);int n=ay.getInt("numberInSurah");String url=ay.getString("audio");URL u=new URL(url);
                if(n!=a+1||!u.getProtocol().equals("https")||!u.getHost().equals("cdn.islamic.network")||!u.getPath().contains("/"+reciter.folder+"/"))throw new IOException("Invalid ayah audio mapping");
                urls.put(QuranRepository.file(sn,n),url);}}
        if(urls.size()!=6236)throw new IOException("Incomplete ayah mapping");}
    /**
     * Accepts lines shaped like `hash  name` or `hash *name`, splitting on whitespace plus an
     * optional asterisk. Any line without exactly two parts and a 32-digit hex first part is
     * silently skipped.
     */
    private void loadHashes(String asset)throws IOException{for(String line:new String(QuranRepository.read(context,asset),StandardCharsets.UTF_8).split("\n")){String[] p=line.trim().split("\\s+\\*?");if(p.length==2&&p[0].matches("[a-fA-F0-9]{32}"))hashes.put(p[1],p[0].toLowerCase(Locale.ROOT));}}
    /**
     * The default reciter keeps the bare `alafasy` folder. Others go under `recitations/`, with
     * `-cloud` appended for cloud reciters; `mkdirs` runs on every call.
     */
    public File directory(){File d=new File(context.getFilesDir(),reciter.id.equals("alafasy")?"alafasy":"recitations/"+reciter.id+(reciter.cloud()?"-cloud":""));d.mkdirs();return d;}
    public File get(int s,int a)throws Exception{String n=QuranRepository.file(s,a),expected=hashes.get(n);if(expected==null&&!urls.containsKey(n))throw new IOException("No verified audio mapping available for this ayah");Object lock=locks.computeIfAbsent(reciter.id+"/"+n,k->new Object());synchronized(lock){
        // Without a known MD5, a SHA-256 recorded after the first verified download vouches for the cached file
        File f=new File(directory(),n),meta=new File(directory(),n+".sha256");
        if(f.exists()){if(expected!=null&&hash(f).equals(expected))return f;if(expected==null&&meta.exists()&&hash(f,"SHA-256").equals(new String(Files.readAllBytes(meta.toPath()),StandardCharsets.US_ASCII)))return f;}
        // The temporary file is created in the target directory, so the later `renameTo` stays on
        // one filesystem.
        File tmp=File.createTempFile(n,".partial",directory());
        // Redirects are disabled, so any 3xx response fails the 200 check. The length is compared
        // only when the server sent a `Content-Length`, since it is -1 otherwise.
        try{if(s==1&&reciter.id.equals("alafasy"))try(InputStream in=context.getAssets().open("audio/"+n)){copy(in,tmp);}else{HttpURLConnection c=(HttpURLConnection)new URL(reciter.cloud()?urls.get(n):reciter.url()+n).openConnection();c.setConnectTimeout(12000);c.setReadTimeout(20000);c.setInstanceFollowRedirects(false);try{if(c.getResponseCode()!=200)throw new IOException("Audio server returned "+c.getResponseCode());try(InputStream in=c.getInputStream()){copy(in,tmp);}long len=c.getContentLengthLong();if(len>=0&&tmp.length()!=len)throw new IOException("Incomplete audio download");}finally{c.disconnect();}}
        if(expected!=null&&!hash(tmp).equals(expected))throw new IOException("Audio verification failed. Please retry later.");
        // With no MD5 to compare, the download is only required to parse as media with a positive
        // duration.
        if(expected==null){MediaMetadataRetriever r=new MediaMetadataRetriever();try{r.setDataSource(tmp.getAbsolutePath());String d=r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);if(d==null||Long.parseLong(d)<=0)throw new IOException("Invalid audio response");}finally{r.release();}}
        // The stale file is deleted first because `renameTo` onto an existing file can fail.
        if(f.exists()&&!f.delete())throw new IOException("Cannot replace cached audio");
        if(!tmp.renameTo(f))throw new IOException("Cannot save audio; check free storage");
        // The digest is written only after the rename. If the process dies in between, the missing
        // `.sha256` file makes the next call download again.
        if(expected==null)Files.write(meta.toPath(),hash(f,"SHA-256").getBytes(StandardCharsets.US_ASCII));
        }finally{if(tmp.exists())tmp.delete();} return f;}}
    /**
     * The 32 MiB cap is checked on the running total before each write. A partial file left behind
     * is removed by the `finally` block in `get`.
     */
    private static void copy(InputStream in,File f)throws IOException{try(OutputStream out=new FileOutputStream(f)){byte[] b=new byte[16384];int n,t=0;while((n=in.read(b))!=-1){t+=n;if(t>32*1024*1024)throw new IOException("Audio file exceeds size limit");out.write(b,0,n);}}}
    static String hash(File f)throws Exception{return hash(f,"MD5");}
    static String hash(File f,String algorithm)throws Exception{MessageDigest d=MessageDigest.getInstance(algorithm);try(InputStream in=new FileInputStream(f)){byte[] b=new byte[16384];int n;while((n=in.read(b))!=-1)d.update(b,0,n);}return QuranRepository.hex(d.digest());}
    /**
     * Sums only the top-level entries, including `.sha256` files and any leftover partials,
     * without descending into subfolders.
     */
    public long bytes(){long t=0;File[] fs=directory().listFiles();if(fs!=null)for(File f:fs)t+=f.length();return t;}
}
