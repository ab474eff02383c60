/*
 * The list shows the entries of a string array. A tap takes the text after the entry's last space
 * as the code, stores it through SharedPrefHelper and returns it with result code 2 before the
 * screen closes.
 */
package com.galranix.auvilink.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.vscam.R;

/**
 * Country dial-code picker: returns result code 2 with extra "countryCode" (e.g. "+86") and keeps
 * the choice as the default for the next screen.
 */
public class CountryCodeActivity extends BaseActivity {

    public static final int RESULT_COUNTRY_CODE = 2;

    private String[] mCountries;

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_country_code);
    }

    @Override
    public void dealLogicBeforeInitView() {
        // Loaded before initView, which builds the adapter from this array; the click handler
        // indexes the same array by position.
        mCountries = getResources().getStringArray(R.array.country_codes);
    }

    @Override
    public void initView() {
        initHeader(1, getResources().getString(R.string.country_code_title), 0);
        ListView listView = (ListView) findViewById(R.id.lv_country_code);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mCountries));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = mCountries[position];
                // For an entry "China +86" the last space is at index 5, giving "+86"; an entry
                // with no space gives lastIndexOf -1 and so the whole entry.
                String countryCode = item.substring(item.lastIndexOf(' ') + 1);
                SharedPrefHelper.getInstance(CountryCodeActivity.this).setCountryCode(countryCode);
                Intent data = new Intent();
                data.putExtra("countryCode", countryCode);
                setResult(RESULT_COUNTRY_CODE, data);
                finish();
            }
        });
    }

    @Override
    public void dealLogicAfterInitView() {
    }

    @Override
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.common_header_left:
                finish();
                break;
            default:
                break;
        }
    }
}
