/*
 * Counts how the media timestamp moves across render callbacks for one viewer, player and surface
 * triple, ignoring callbacks from other triples, and sanitizes trace and protocol strings.
 */
package com.chat.base.live;

final class LiveMinimalSdkObservation{
    private long viewer,player,surface,lastForward,regress,repeat,forward,pts,time,count;
    synchronized void reset(long viewId,long playerId,long surfaceId){
        viewer=viewId;player=playerId;surface=surfaceId;lastForward=0;regress=0;repeat=0;forward=0;
        pts=0;time=0;count=0;
    }
    synchronized boolean render(long viewId,long playerId,long surfaceId,long nowMs,long mediaPtsUs,long ageMs){
        if(viewer!=viewId||player!=playerId||surface!=surfaceId)return false;
        // After the first frame, a larger pts counts forward, an equal one repeat, a smaller one
        // regress; e.g. 100, 100, 90 gives repeat 1, regress 1.
        if(count>0&&mediaPtsUs>pts){forward++;lastForward=ageMs;}
        else if(count>0&&mediaPtsUs==pts)repeat++;
        else if(count>0)regress++;
        count++;time=nowMs;pts=mediaPtsUs;return true;
    }
    synchronized long[] snapshot(){return new long[]{count,time,pts,forward,repeat,regress,lastForward};}
    /**
     * Returns null unless the value is 1 to 128 letters, digits, underscore, dot or dash.
     */
    static String privateTrace(String value){return value==null||!value.matches("[A-Za-z0-9_.-]{1,128}")?null:value;}
    /**
     * Matching ignores case but always returns the canonical spelling.
     */
    static String protocol(String value){return "RTS".equalsIgnoreCase(value)?"RTS":"artc".equalsIgnoreCase(value)?"artc":"unknown";}
}
