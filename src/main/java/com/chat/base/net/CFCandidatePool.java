/*
 * Keeps, per project, a pool of edge host/IP pairs taken from signed discovery responses, and
 * picks a working pair through live probes. refreshAsync runs refresh on a shared executor.
 * refresh fetches the list from the discovery hosts through known addresses, checks signatures and
 * payload policy in verifiedPayload and validate, merges the result with the cached signed copy,
 * and stores it in SharedPreferences. fastest drops expired and recently failed pairs, puts the
 * last good pair first and races probes through CFProbeRace. Until initialize is called, nothing
 * is read from or written to storage.
 */
package com.chat.base.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CFCandidatePool {
    public static final String CONFIG_HOST = "config-primary.example", CONFIG_FALLBACK_HOST = "config-fallback.example";
    private static final String[] DISCOVERY_HOSTS={CONFIG_HOST,CONFIG_FALLBACK_HOST},
            // The seed addresses and the discovery port are settings ("wk.cf.seeds", "wk.cf.port"),
            // so that a run or test points them at this machine.
            SEEDS=System.getProperty("wk.cf.seeds","104.26.8.81,162.159.82.230,172.64.148.164,104.17.26.168,172.66.0.48,104.26.11.188").split(","),
            RANGES={"103.21.244.0/22","103.22.200.0/22","103.31.4.0/22","104.16.0.0/13","104.24.0.0/14",
            "108.162.192.0/18","131.0.72.0/22","141.101.64.0/18","162.158.0.0/15","172.64.0.0/13","173.245.48.0/20",
            "188.114.96.0/20","190.93.240.0/20","197.234.240.0/22","198.41.128.0/17"};
    /**
     * One pool per project name. get creates each pool once, and every later caller shares its
     * candidates, its failure marks and its refreshing flag.
     */
    private static final Map<String,CFCandidatePool> INSTANCES=new ConcurrentHashMap<>();
    /**
     * Refresh tasks run on IO. Discovery fetches run on PROBES, where a batch of up to six fetches
     * (three IPs times two hosts) shares four threads, so some fetches queue.
     */
    private static final ExecutorService IO=Executors.newFixedThreadPool(3), PROBES=Executors.newFixedThreadPool(4);
    private final String project;
    /**
     * Replaced as a whole by an unmodifiable list after each successful refresh, so readers
     * iterate a stable snapshot without locking.
     */
    private volatile List<Candidate> candidates=Collections.emptyList();
    private volatile Candidate selected;
    /**
     * Maps a candidate key to the time until which fastest skips it. failSelected writes now plus
     * 60 seconds.
     */
    private final Map<String,Long> failed=new ConcurrentHashMap<>();
    /**
     * Stays null until initialize. Every use checks for null, so a pool without storage still
     * works from seeds and memory alone.
     */
    private SharedPreferences prefs;
    private long fetchedAt;
    /**
     * Guarded by this object's lock in requestRefresh and refreshTask, so at most one refresh is
     * queued or running per pool.
     */
    private boolean refreshing;

    /**
     * Expires is copied from the signed payload's expiresAt. Callers such as candidates() and
     * selected() treat a pair as unusable once that time has passed.
     */
    public static final class Candidate {
        public final String host, ip; public final long expires;
        Candidate(String h,String i,long e){host=h;ip=i;expires=e;}
        public String key(){return host+"|"+ip;}
        public String nodeId(){return "cf-"+ip.replace('.','-')+"-"+(host.endsWith(".pages.dev")?"pages":"custom");}
        public String origin(){return "https://"+host;}
    }

    /**
     * If the constructor throws for an unknown project, computeIfAbsent passes the exception on
     * and stores nothing.
     */
    public static CFCandidatePool get(String project){return INSTANCES.computeIfAbsent(project,CFCandidatePool::new);}
    private CFCandidatePool(String p){if(!p.equals("changji")&&!p.equals("dream")&&!p.equals("zhonghe"))throw new IllegalArgumentException("project");project=p;}

    /**
     * Only the first call binds storage. The application context is used so the pool does not hold
     * on to a short-lived Context.
     */
    public synchronized void initialize(Context c){
        if(prefs!=null)return;
        prefs=c.getApplicationContext().getSharedPreferences("cf_candidates_staging_"+project,Context.MODE_PRIVATE);
    }
    /**
     * Returns a fresh mutable copy holding only unexpired entries, so callers such as fastest may
     * filter and sort it in place.
     */
    public List<Candidate> candidates(){List<Candidate>r=new ArrayList<>();for(Candidate c:candidates)if(c.expires>System.currentTimeMillis())r.add(c);return r;}
    public Candidate selected(){Candidate c=selected;return c!=null&&c.expires>System.currentTimeMillis()?c:null;}
    /**
     * Stores the key as last_good, which fastest later uses to try this pair first.
     */
    public void selected(Candidate c){selected=c;if(c!=null&&prefs!=null)prefs.edit().putString("last_good",c.key()).apply();}
    public void failSelected(){Candidate c=selected;if(c!=null)failed.put(c.key(),System.currentTimeMillis()+60_000);selected=null;}

    public void refreshAsync(){requestRefresh(false);}
    public void refreshAfterFailureAsync(){requestRefresh(true);}
    /**
     * If the executor rejects the task, the flag is cleared again so a later request can retry.
     * Otherwise refreshTask clears it when the task ends.
     */
    private synchronized void requestRefresh(boolean recovery){
        if(refreshing)return;
        refreshing=true;
        try{IO.execute(this::refreshTask);}catch(RuntimeException e){refreshing=false;}
    }
    /**
     * The finally block resets the flag even when refresh throws, so one failed run does not block
     * every later refresh.
     */
    private void refreshTask(){try{refresh();}finally{synchronized(this){refreshing=false;fetchedAt=System.currentTimeMillis();}}}

    private void refresh(){
        // Only signed envelopes are cached; every source is verified again before the pool is used.
        LinkedHashSet<String> ips=new LinkedHashSet<>();
        // Addresses are tried in order: the IP that last served a valid config, then stored
        // candidate IPs, current candidates, and finally the seeds. The LinkedHashSet keeps this
        // order and drops repeats.
        String cachedIP=prefs==null?"":prefs.getString("last_config_ip","");
        if(allowedIP(cachedIP))ips.add(cachedIP);
        // Stored entries go through allowedIP, so an empty or malformed stored string adds
        // nothing.
        if(prefs!=null)for(String i:prefs.getString("discovery_ips","").split(","))if(allowedIP(i))ips.add(i);
        for(Candidate c:candidates())ips.add(c.ip);
        Collections.addAll(ips,SEEDS);
        List<String> targets=new ArrayList<>(ips);
        // At most eight addresses plus the DNS fallback, so at most three batches of three.
        if(targets.size()>8)targets=new ArrayList<>(targets.subList(0,8));
        targets.add(""); // an empty IP falls back to system DNS.
        long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(12);
        // Probe three addresses at a time; all fetches share one deadline.
        for(int offset=0;offset<targets.size()&&System.nanoTime()<deadline;offset+=3){
            CompletionService<String[]> cs=new ExecutorCompletionService<>(PROBES);List<Future<String[]>> futures=new ArrayList<>();
            // Each task returns null on any error or failed validation, so one bad address never
            // aborts its batch.
            for(int i=offset;i<Math.min(offset+3,targets.size());i++){String ip=targets.get(i);for(String host:DISCOVERY_HOSTS)futures.add(cs.submit(()->{try{String b=read(host,ip,"/v1/cf-candidates/"+project,2400);validate(b,project,System.currentTimeMillis());return new String[]{b,ip};}catch(Exception e){return null;}}));}
            // The first validated response wins. It is merged with the stored signed pool,
            // validated again, and then published and persisted before returning. A poll timeout
            // or an exception moves on to the next batch, and finally cancels the fetches still
            // running.
            try{for(int i=0;i<futures.size();i++){Future<String[]>f=cs.poll(Math.max(1,Math.min(TimeUnit.SECONDS.toNanos(3),deadline-System.nanoTime())),TimeUnit.NANOSECONDS);if(f==null)break;String[]r=f.get();if(r==null)continue;JSONObject remote=new JSONObject(r[0]);JSONObject merged=mergeSources(remote,prefs==null?"":prefs.getString("signed_pool",""));String result=merged.toString();List<Candidate>parsed=validate(result,project,System.currentTimeMillis());candidates=Collections.unmodifiableList(parsed);if(prefs!=null){Set<String>ipSet=new LinkedHashSet<>();for(Candidate c:parsed)ipSet.add(c.ip);prefs.edit().putString("signed_pool",merged.toString()).putString("last_config_ip",r[1]).putString("discovery_ips",TextUtils.join(",",ipSet)).apply();}return;}}catch(Exception ignored){}finally{for(Future<?>f:futures)f.cancel(true);}
        }
    }
    /**
     * Keeps, for each measurement source, the envelope whose payload has the newest generatedAt.
     * The cache is read first, so on equal timestamps the cached envelope stays.
     */
    private JSONObject mergeSources(JSONObject remote,String cache) throws Exception {
        Map<String,JSONObject>best=new LinkedHashMap<>();
         for(String s:new String[]{cache,remote.toString()}){
            try{JSONArray a=new JSONObject(s).getJSONArray("signedSourcePools");
             // An unreadable or unverifiable entry throws and skips the rest of that input only,
             // through the catch below.
             for(int i=0;i<a.length();i++){JSONObject wrapper=a.getJSONObject(i),env=wrapper.getJSONObject("envelope");JSONObject p=verifiedPayload(env,project,System.currentTimeMillis());if(!wrapper.getString("source").equals(p.getString("measurementSource")))throw new IOException("source wrapper");JSONObject old=best.get(p.getString("measurementSource"));if(old==null||timestamp(p.getString("generatedAt"))>timestamp(payload(old).getString("generatedAt")))best.put(p.getString("measurementSource"),env);}
            }catch(Exception ignored){}
        }
        JSONArray out=new JSONArray();
        for(Map.Entry<String,JSONObject>e:best.entrySet())out.put(new JSONObject().put("source",e.getKey()).put("envelope",e.getValue()));
        // Output has the same shape validate expects: schema 2 and one wrapper per source.
        return new JSONObject().put("schema",2).put("signedSourcePools",out);
    }
    private static JSONObject payload(JSONObject env)throws Exception{return new JSONObject(new String(Base64.decode(env.getString("payloadBase64"),Base64.DEFAULT),StandardCharsets.UTF_8));}

    /**
     * Takes one or two signed source pools, verifies each one, and merges their candidates by key.
     * Where both sources list the same host|ip pair, the copy with the later expiry is kept.
     */
    public static List<Candidate> validate(String body,String project,long now) throws Exception {
        if(body==null||body.length()>200_000)throw new IOException("pool size");
        JSONObject root=new JSONObject(body);JSONArray signed=root.getJSONArray("signedSourcePools");
        if(root.getInt("schema")!=2||signed.length()<1||signed.length()>2)throw new IOException("pool schema");
        Set<String> sources=new HashSet<>();Map<String,Candidate>merged=new LinkedHashMap<>();
        for(int i=0;i<signed.length();i++){
            JSONObject signedPool=signed.getJSONObject(i),payload=verifiedPayload(signedPool.getJSONObject("envelope"),project,now);
            if(!signedPool.getString("source").equals(payload.getString("measurementSource")))throw new IOException("source wrapper");
            // Each keyId is bound to one source in verifiedPayload, so this rejects the same
            // source signed twice.
            if(!sources.add(payload.getString("measurementSource")))throw new IOException("duplicate source");
            long payloadExpires=timestamp(payload.getString("expiresAt"));JSONArray a=payload.getJSONArray("candidates");
            for(int j=0;j<a.length();j++){JSONObject o=a.getJSONObject(j);Candidate c=new Candidate(o.getString("hostname"),o.getString("connectIP"),payloadExpires);Candidate old=merged.get(c.key());if(old==null||old.expires<c.expires)merged.put(c.key(),c);}
        }
        return new ArrayList<>(merged.values());
    }
    /**
     * The keyId picks both the public key and the measurementSource the payload must declare, so a
     * key cannot vouch for another source.
     */
    private static JSONObject verifiedPayload(JSONObject envelope,String project,long now)throws Exception{
        String signer=envelope.getString("keyId"),key,source;
        if(signer.equals("business-cf-staging-1")){key="brVtQbD4C635qwc1OswwKyg7Wz9gGrt9XDju4JQnHQU=";source="hk-builder";}
        else if(signer.equals("business-cf-cn-macmini-1")){key="GQ7COy5RZVeLyawl2qU1+CeUsMEfTeI4f33BxMljhkA=";source="cn-macmini";}
        else throw new IOException("unknown signer");
        byte[] raw=Base64.decode(envelope.getString("payloadBase64"),Base64.DEFAULT),signature=Base64.decode(envelope.getString("signatureBase64"),Base64.DEFAULT);
        // Ed25519 signatures are 64 bytes. The size limits are checked before the signature is
        // verified.
        if(!envelope.getString("algorithm").equals("Ed25519")||raw.length>65536||signature.length!=64)throw new IOException("envelope");
        Ed25519Signer verifier=new Ed25519Signer();verifier.init(false,new Ed25519PublicKeyParameters(Base64.decode(key,Base64.DEFAULT),0));verifier.update(raw,0,raw.length);if(!verifier.verifySignature(signature))throw new IOException("signature");
        JSONObject payload=payload(envelope);long generated=timestamp(payload.getString("generatedAt")),expires=timestamp(payload.getString("expiresAt"));
        // The payload may be generated at most 5 minutes in the future, must not be expired, and
        // may live at most 259,200,000 ms (72 hours).
        if(payload.getInt("schema")!=1||!payload.getString("project").equals(project)||!payload.getString("mode").equals("staging")||!payload.getBoolean("clientMustProbe")||!payload.getString("measurementSource").equals(source)||!payload.getString("regionSemantics").equals("observed-from-measurement-source-only")||generated>now+300_000||expires<=now||expires<=generated||expires-generated>259_200_000L)throw new IOException("payload policy");
        JSONArray a=payload.getJSONArray("candidates");Set<String>ips=new HashSet<>(),seen=new HashSet<>();
        // Each payload must list between 3 and 25 entries.
        if(a.length()<3||a.length()>25)throw new IOException("candidate count");
        // Every entry must use a host allowed for the project, repeat that host as TLS name and
        // HTTP host, use port 443, report exactly 2 samples, use an IP inside RANGES, and not
        // repeat a host|ip pair.
        for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);String host=o.getString("hostname"),ip=o.getString("connectIP");if(!allowedHost(project,host)||!host.equals(o.getString("tlsServerName"))||!host.equals(o.getString("httpHost"))||o.getInt("port")!=443||o.getInt("successfulSamples")!=2||!allowedIP(ip)||!seen.add(host+"|"+ip))throw new IOException("candidate policy");ips.add(ip);}
        // Duplicates are checked per pair, so this also requires at least three distinct IPs.
        if(ips.size()<3)throw new IOException("distinct IP count");
        return payload;
    }
    /**
     * Fractions are padded or cut to milliseconds (".5" becomes 500, ".123456" becomes 123), and
     * "Z" or "+08:00" becomes "+0000" or "+0800" for SimpleDateFormat. Strict parsing rejects
     * impossible dates.
     */
    private static long timestamp(String value)throws Exception{Matcher m=Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2})(?:\\.([0-9]{1,9}))?(Z|[+-][0-9]{2}:[0-9]{2})").matcher(value);if(!m.matches())throw new IOException("timestamp");String ms=m.group(2)==null?"000":(m.group(2)+"000").substring(0,3),zone=m.group(3).equals("Z")?"+0000":m.group(3).replace(":","");SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",Locale.US);f.setLenient(false);return f.parse(m.group(1)+"."+ms+zone).getTime();}
    /**
     * Any project outside the three known names allows no host.
     */
    public static boolean allowedHost(String project,String host){
        if(project.equals("zhonghe"))return Arrays.asList("host-z1.example","host-z2.example").contains(host);
        if(!project.equals("changji")&&!project.equals("dream"))return false;
        return (project.equals("changji")?Arrays.asList("host-c1.example","host-c2.example"):Arrays.asList("host-d1.example","host-d2.example","host-d3.example")).contains(host);
    }
    static long ipNumber(String ip){if(ip==null||!ip.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))return -1;long n=0;for(String x:ip.split("\\.")){int b=Integer.parseInt(x);if(b>255||(x.length()>1&&x.startsWith("0")))return -1;n=(n<<8)|b;}return n;}
    public static boolean allowedIP(String ip){long x=ipNumber(ip);if(x<0)return false;for(String r:RANGES){String[]p=r.split("/");long mask=(0xffffffffL<<(32-Integer.parseInt(p[1])))&0xffffffffL;if((x&mask)==(ipNumber(p[0])&mask))return true;}return false;}
    /**
     * Pins only the exact host to the given IP. An empty IP or any other name goes through system
     * DNS. Redirects and retries are turned off, so each call reaches only that address.
     */
    public static OkHttpClient client(String host,String ip,int timeout){return new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).connectTimeout(timeout,TimeUnit.MILLISECONDS).callTimeout(timeout,TimeUnit.MILLISECONDS).dns(h->ip.isEmpty()||!h.equalsIgnoreCase(host)?Dns.SYSTEM.lookup(h):Collections.singletonList(InetAddress.getByName(ip))).build();}
    /**
     * Rejects a declared length over 200,000 bytes. peekBody reads one extra byte, so a body of
     * unknown length that is too large is still caught.
     */
    public static String read(String host,String ip,String path,int timeout)throws IOException{try(Response r=client(host,ip,timeout).newCall(new Request.Builder().url("https://"+host+":"+Integer.getInteger("wk.cf.port",443)+path).header("Cache-Control","no-store").header("User-Agent","Business-CF-Candidate-Client/1.0").build()).execute()){if(r.code()!=200||r.body()==null||r.body().contentLength()>200_000)throw new IOException("HTTP status");byte[]b=r.peekBody(200_001).bytes();if(b.length>200_000)throw new IOException("response size");return new String(b,StandardCharsets.UTF_8);}}

    /**
     * Returns an unexpired candidate chosen by CFProbeRace, or null if none passes or the thread
     * is interrupted while waiting.
     */
    public Candidate fastest(){
        // With no cached candidates, wait briefly for an in-flight refresh.
        long waitUntil=System.nanoTime()+TimeUnit.SECONDS.toNanos(4);
        // Polls every 20 ms for up to 4 seconds, and only while the list is empty and a refresh is
        // running.
        while(candidates().isEmpty()&&refreshing&&System.nanoTime()<waitUntil){
            try{Thread.sleep(20);}catch(InterruptedException e){Thread.currentThread().interrupt();return null;}
        }
        // The sort is stable and gives last_good key 0, so that pair is tried first while the
        // others keep their list order.
        List<Candidate>snap=candidates(); String last=prefs!=null?prefs.getString("last_good",""):"";snap.removeIf(c->failed.getOrDefault(c.key(),0L)>System.currentTimeMillis());snap.sort(Comparator.comparingInt(c->c.key().equals(last)?0:1));
        // Open probe calls are tracked so that the finally block can cancel the ones still running
        // once a result is chosen or the race ends.
        Set<Call>calls=ConcurrentHashMap.newKeySet();AtomicBoolean done=new AtomicBoolean();
        // A candidate needs two successful probes in a row before it is returned. Each probe uses
        // a fresh nonce. Projects other than dream must echo the nonce with status "ok", while
        // dream only needs app "dream-h5".
        try{Candidate c=CFProbeRace.select(snap,x->{for(int i=0;;i++){if(i>=2)return x.expires>System.currentTimeMillis()?x:null;if(done.get()||Thread.currentThread().isInterrupted())return null;String nonce=UUID.randomUUID().toString();String path=project.equals("dream")?"/node-probe.json?nonce="+nonce:"/v1/common/network-probe?nonce="+nonce;Call call=client(x.host,x.ip,2000).newCall(new Request.Builder().url(x.origin()+path).header("Cache-Control","no-store").build());calls.add(call);if(done.get()){calls.remove(call);call.cancel();return null;}try(Response r=call.execute()){if(r.code()!=200||r.body()==null)return null;byte[]b=r.peekBody(200_001).bytes();if(b.length>200_000)return null;JSONObject o=new JSONObject(new String(b,StandardCharsets.UTF_8));if(!o.optString("app").equals(project.equals("dream")?"dream-h5":project))return null;if(!project.equals("dream")&&(!nonce.equals(o.optString("nonce"))||!"ok".equals(o.optString("status"))))return null;}finally{calls.remove(call);}}},7000,150);return c!=null&&c.expires>System.currentTimeMillis()?c:null;}finally{done.set(true);for(Call call:calls)call.cancel();}
    }
}
