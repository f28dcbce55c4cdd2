/*
 * Dialog fragment that lists phone numbers split from one slash-separated string and opens the
 * dialer with the number tapped. The cancel text dismisses it. newInstance stores the string in a
 * plain field, which onCreateView splits when the view is built.
 */
package com.belmerex.common.view;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmerex.common.adapter.ShopPhoneAdapter;
import com.valtarel.belmerex.R;

import java.util.ArrayList;
import java.util.List;

public class PhoneListDialog extends DialogFragment implements View.OnClickListener {
    private ListView listView;
    private TextView cancelButton;
    private String phoneNumbers;
    private ShopPhoneAdapter adapter;

    public static PhoneListDialog newInstance(String phoneNumbers) {
        PhoneListDialog dialog = new PhoneListDialog();
        dialog.phoneNumbers = phoneNumbers;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar is removed here, before the content view is returned, because window
        // features must be requested before content is set.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mView = inflater.inflate(R.layout.dialog_shopphone_list, null);
        this.listView = (ListView) mView.findViewById(R.id.shopphone_phone_lv);
        this.cancelButton = (TextView) mView.findViewById(R.id.shopphone_cancle_tv);
        this.cancelButton.setOnClickListener(this);

        List<String> strings = new ArrayList<>();
        if (!TextUtils.isEmpty(phoneNumbers)) {
            // For example, "123/456" gives two entries. Consecutive slashes yield an empty entry,
            // while split drops trailing empty pieces; a null or empty string leaves the list
            // empty.
            String[] phones = phoneNumbers.split("/");
            for (String phone : phones) {
                strings.add(phone);
            }
        }

        // Without an attached activity no adapter is set and the list shows nothing.
        if (getActivity() != null) {
            adapter = new ShopPhoneAdapter(getActivity(), strings);
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If starting the dialer throws, for instance because no dialer app exists, the
                // exception is swallowed and dismiss is skipped, so the dialog stays open.
                try {
                    // ACTION_DIAL only fills in the dialer with the item's text after "tel:"; it
                    // places no call by itself.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + parent.getItemAtPosition(position)));
                    startActivity(dialIntent);
                    getDialog().dismiss();
                } catch (Exception e) {
                }
            }
        });
        return mView;
    }

    @Override
    public void onClick(View view) {
        this.dismiss();
    }
}
