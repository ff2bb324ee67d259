package com.miraro.chatbot.view;

import android.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Returns true when the fragment handled the back press itself.
     */
    public boolean onBackPressed() {
        return false;
    }
}
