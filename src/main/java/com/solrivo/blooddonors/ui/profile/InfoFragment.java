package com.solrivo.blooddonors.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solrivo.blooddonors.R;

/**
 * A page of text: the privacy policy or the terms of use. The destination's label is its title; its
 * "body" argument names the text.
 */
public class InfoFragment extends Fragment {

    public InfoFragment() {
        super(R.layout.fragment_info);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.info_body)).setText(requireArguments().getInt("body"));
    }
}
