/*
 * Shows the first three octets of the address from connectAcitivity.scanner.getGatewayIp as fixed
 * text and lets the user type only the fourth. The constructor splits that address into parts and
 * installs a watcher that keeps lastOctet in step with the fourth field. getText then joins parts
 * with lastOctet.
 */
package com.pritavo.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritavo.mainController.connectAcitivity;
import com.pritavo.sosciup.R;

public class IPEditText extends LinearLayout {

	private TextView ipFirst;
	private TextView ipSecond;
	private TextView ipThird;
	private EditText ipFourth;
	private String lastOctet;
	private String parts[];
	private SharedPreferences prefs;
	
	public  IPEditText(Context context, AttributeSet attrs) {
		super(context,attrs);
		LayoutInflater.from(context).inflate(R.layout.custom_my_edittext,this);
		ipFirst = (TextView) findViewById(R.id.ip_first);
		ipSecond = (TextView) findViewById(R.id.ip_second);
		ipThird = (TextView) findViewById(R.id.ip_third);
		ipFourth = (EditText) findViewById(R.id.ip_fourth);
		prefs = context.getSharedPreferences("config_IP", Context.MODE_PRIVATE);
		addFourthOctetWatcher(context);
		// Splits on a literal dot. The three reads below need at least three parts, so a string
		// with fewer dots throws here.
		parts = connectAcitivity.scanner.getGatewayIp(context).split("\\.");
		ipFirst.setText(parts[0]);
		ipSecond.setText(parts[1]);
		ipThird.setText(parts[2]);
        
	}

	private void addFourthOctetWatcher(final Context context) {
		ipFourth.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null && s.length() > 0) {
					// A typed dot clears lastOctet, so getText returns null until the dot is
					// removed.
					if (s.toString().trim().contains(".")) {
						lastOctet = "";
					} else {
						lastOctet = s.toString().trim();
						// Values above 254 only raise a toast. lastOctet keeps them, so typing 300
						// still makes getText return an address ending in .300.
						if (Integer.parseInt(lastOctet) > 254) {
							Toast.makeText(context,
									getResources().getString(R.string.nomore_254), Toast.LENGTH_LONG)
									.show();
						}
					}
				} else {
					lastOctet = "";
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
			
		});
	}
	
	/**
	 * Null while the fourth octet is empty or holds a dot.
	 */
	public String getText() {
		if(TextUtils.isEmpty(lastOctet)) {
			return null;
		}
		return parts[0]+"."+parts[1]+"."+parts[2]+"."+lastOctet;
	}
}
