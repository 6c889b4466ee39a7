/*
 * Shows the splash screen with the version name. Each time the fragment resumes, it schedules a
 * switch 1500 ms later. The switch removes the splash and shows FragmentMap in the map container
 * if the walkthrough was completed, or FragmentWalkthrough in the main container otherwise. If the
 * switch throws, it is retried every 500 ms until it succeeds.
 */
package jp.co.quabelix.pina.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.quabelix.pina.R;
import jp.nortetro.assault_cording_package.ST_Application;
import jp.nortetro.assault_cording_package.ST_Info;

/**
 * フラグメント：スプラッシュ画面
 *
 */
public class FragmentSplash extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = inflater.inflate(R.layout.fragment_splash, container, false);

        ((TextView)base.findViewById(R.id.splash_ver)).setText(ST_Info.getVersionName());

        return base;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every onResume posts its own run, so resuming twice before the delay ends posts two
        // runs.
        ST_Application.postDelayed(showNextScreen, 1500L);
    }

    private Runnable showNextScreen = new Runnable() {
        @Override
        public void run() {
            try {
                // フラグメント切り替え：マップまたは使い方説明
                FragmentManager manager = getFragmentManager();
                // Without a fragment manager the run does nothing and schedules no retry.
                if (manager != null) {
                    FragmentTransaction tran = manager.beginTransaction();

                    if (FragmentWalkthrough.isCompleted()) {
                        // The removal and the replacement are in one transaction, so they are
                        // committed together.
                        tran.remove(FragmentSplash.this).replace(R.id.main_map_container, new FragmentMap());
                    } else {
                        tran.remove(FragmentSplash.this).replace(R.id.main_container, new FragmentWalkthrough());
                    }

                    tran.commit();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Retries follow every 500 ms until the transaction goes through.
                ST_Application.postDelayed(showNextScreen, 500L);
            }
        }
    };
}
