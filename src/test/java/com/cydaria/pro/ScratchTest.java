package com.cydaria.pro;

import android.view.View;
import android.view.ViewGroup;
import androidx.media3.ui.PlayerView;
import com.cydaria.pro.stubs.PlayerLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    static PlayerView find(View v){ if(v instanceof PlayerView) return (PlayerView)v; if(v instanceof ViewGroup) for(int i=0;i<((ViewGroup)v).getChildCount();i++){PlayerView p=find(((ViewGroup)v).getChildAt(i)); if(p!=null) return p;} return null; }
    @Test public void live() throws Exception {
        PlayerActivity a = PlayerLauncher.start(PlayerLauncher.intent(System.getProperty("x.extras"), null, null)).get();
        for (int i = 0; i < 40; i++) {
            PlayerLauncher.run(500);
            PlayerView v = find(a.getWindow().getDecorView());
            System.out.println(i + " " + PlayerLauncher.texts(a) + " pos=" + (v.getPlayer()==null?-1:v.getPlayer().getCurrentPosition()) + " buf=" + (v.getPlayer()==null?-1:v.getPlayer().getTotalBufferedDuration())+ " st=" + (v.getPlayer()==null?-1:v.getPlayer().getPlaybackState()));
        }
    }
}
