package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.R;

import d.fad7.Fad7;
import d.res.Views;

public class NotSupportedApisFragment extends Fad7 implements
        BaseFragment {

    private TextView textInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null != textInfo)
            return null;

        final View view = inflater.inflate(R.layout.fragment__not_supported_apis, container, false);
        textInfo = Views.findById(view, R.id.text__info);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        textInfo = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textInfo.setText(getString(R.string.pmsg__not_supported_apis,
                               getString(R.string.text__export_apk_signer_file)));
    }
}
