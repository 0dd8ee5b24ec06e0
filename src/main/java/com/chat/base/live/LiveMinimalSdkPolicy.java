/*
 * Wraps a LiveViewerPolicy with a hard playback bound and refresh bookkeeping: begin starts an
 * auth generation and fixes the bound at now plus maxDuration, beginRefresh marks a refresh in
 * flight, and authorize or refreshFailed ends it. expired and remaining combine auth expiry with
 * the bound, and stopReason names which one was hit.
 */
package com.chat.base.live;

final class LiveMinimalSdkPolicy{
    private final LiveViewerPolicy auth=new LiveViewerPolicy();
    private long bound,duration,grantDeadline;
    private boolean inFlight;
    private String initialSource;

    static boolean enabled(Object configured){return Boolean.TRUE.equals(configured);}
    static long duration(Object configured){
        // A missing value defaults to 180000; other values must be whole numbers from 180000 to
        // 900000 inclusive, so 180000.5 or 1000000 throw.
        if(configured==null)return 180000L;
        if(!(configured instanceof Number))throw new IllegalArgumentException("INVALID_REFERENCE_DURATION");
        double numeric=((Number)configured).doubleValue();
        if(!Double.isFinite(numeric)||Math.floor(numeric)!=numeric
                ||numeric<180000.0||numeric>900000.0)
            throw new IllegalArgumentException("INVALID_REFERENCE_DURATION");
        return ((Number)configured).longValue();
    }

    long begin(String url,String nonce,long now,long maxDuration){
        long value=auth.begin(url,nonce,now);
        duration=maxDuration;bound=now+maxDuration;grantDeadline=0;initialSource=null;inFlight=false;
        return value;
    }
    boolean current(long generation){return auth.current(generation);}
    boolean matches(String url){return auth.matches(url);}
    boolean beginRefresh(){if(!auth.beginRefresh())return false;inFlight=true;return true;}
    boolean authorize(long generation,String refreshed,long expiry,long wallNow,long monotonicNow){
        // Rejects a stale generation, an expired session, an expiry already past, or a call with
        // no refresh in flight.
        if(!current(generation)||expired(monotonicNow)||expiry<=wallNow||!inFlight)return false;
        boolean accepted=auth.authorize(generation,refreshed,expiry,wallNow,monotonicNow);
        if(!auth.current(generation)||auth.expired(monotonicNow))return false;
        // Converts the wall-clock expiry to the monotonic clock, e.g. expiry 60000 ms ahead at
        // monotonic 5000 gives 65000; inFlight clears even if the grant is not accepted.
        inFlight=false;grantDeadline=monotonicNow+expiry-wallNow;
        if(accepted)initialSource=refreshed;
        return accepted;
    }
    /**
     * inFlight clears only for the current generation, while the failure is always forwarded to
     * the wrapped policy.
     */
    void refreshFailed(long generation){if(current(generation))inFlight=false;auth.refreshFailed(generation);}
    boolean expired(long now){return auth.expired(now)||now>=bound;}
    long remaining(long now){return Math.min(auth.remaining(now),Math.max(0,bound-now));}
    long grantRemaining(long now){return Math.max(0,grantDeadline-now);}
    String stopReason(long now){
        // BOUND_180S_REACHED is reported only when the default duration was used.
        return now>=bound
                ?(duration==180000L
                ?"BOUND_180S_REACHED":"BOUND_DURATION_REACHED")
                :"AUTH_EXPIRED";
    }
    long samplePeriod(){return samplePeriod(duration);}
    static long samplePeriod(long value){
        // Ceiling division by 199 with a 1000 ms floor: 180000 gives 905, raised to 1000; 900000
        // gives 4523.
        return Math.max(1000L,
                (value+199L-1L)/199L);
    }
    boolean rendered(long generation){return auth.rendered(generation);}
    String state(){return auth.state();}
    /**
     * Holds the source accepted by the last successful authorize; begin and stop reset it to null.
     */
    String url(){return initialSource;}
    long elapsed(long now){return auth.elapsed(now);}
    void stop(){auth.stop();initialSource=null;grantDeadline=0;inFlight=false;}
}
