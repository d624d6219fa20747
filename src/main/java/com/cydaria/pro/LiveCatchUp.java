/*
 * Maps buffered lead to playback speed: slower below 6000 ms, faster above 10000 ms; for example
 * 3000 gives 0.97.
 */
package com.cydaria.pro;

final class LiveCatchUp{
    private LiveCatchUp(){
    }

    static float speed(long bufferedAheadMs){
        if(bufferedAheadMs<2000)return 0.94f;
        if(bufferedAheadMs<4000)return 0.97f;
        if(bufferedAheadMs<6000)return 0.99f;
        if(bufferedAheadMs>14000)return 1.03f;
        if(bufferedAheadMs>10000)return 1.01f;
        return 1f;
    }
}
