/*
 * Edits the SMS or email message template kept in the app settings, with the type chosen by a
 * string extra. The field is filled from the stored template, or from the default text when the
 * stored value is empty, and the default button restores that default. Saving through the menu
 * item or the back key writes the text to the matching setting.
 */
package alrolor.iou.core.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;

public class MessageTemplate extends LockAwareActivity {

	private EditText txtTemplate;
	
	/**
	 * Stays "none" when there are no extras. In that case no text is loaded, the default button
	 * does nothing and save stores nothing.
	 */
	private String templateType = "none";
	/**
	 * Assigned in onCreate before the click listener or save can use it.
	 */
	Resources res;
	
	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.messagetemplate);
        
        res = getResources();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		txtTemplate = (EditText) findViewById(R.id.messagetemplate_txt_template);

        Button btnDefault = (Button) findViewById(R.id.messagetemplate_btn_default);
        btnDefault.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (templateType.equals("sms"))
                    txtTemplate.setText(res.getString(R.string.other_smstext));
				else if (templateType.equals("email"))
                    txtTemplate.setText(res.getString(R.string.other_emailbody));
			}
		});
		
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	templateType = extras.getString(IouApp.ns() + ".TemplateType");
        	
        	if (templateType.equals("sms")) {
        		// Only the SMS type sets a title, so the email type keeps the screen's default
        		// title.
        		setTitle(R.string.title_smstemplate);
        		String txt = IouApp.getSettings().SmsTemplate;
            	// An empty stored template means none was saved yet, so the default text is shown
            	// instead.
            	if (txt.equals(""))
            		txt = res.getString(R.string.other_smstext);
            	txtTemplate.setText(txt);    		
        	} else if (templateType.equals("email")) {
        		String txt = IouApp.getSettings().EmailTemplate;
            	if (txt.equals(""))
            		txt = res.getString(R.string.other_emailbody);
            	txtTemplate.setText(txt);
        	}
        }
	}
	
	@Override
    public void onResume() {
        super.onResume();
        lockIfNeeded();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves first. Because save always returns true, the back key is never blocked.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !save())
            return false;
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.template_menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Save stores the text and then closes the screen. Any other item, such as Up, closes the
		// screen without saving. The method returns true only for the save item.
		if (item.getItemId() == R.id.template_save) {
			if (save())
				finish();
			result = true;
		} else {
			finish();
		}
		return result;
	}
	
	private boolean save() {
		// Empty text stores nothing and shows no toast, so the previous template is kept, yet the
		// method still returns true and the screen closes.
		if (!TextUtils.isEmpty(txtTemplate.getText())) {
            if (templateType.equals("email"))
        		IouApp.getSettings().setEmailTemplate(txtTemplate.getText().toString());
        	else if (templateType.equals("sms"))
        		IouApp.getSettings().setSmsTemplate(txtTemplate.getText().toString());
        	else
        		return true;
            Toast.makeText(getApplicationContext(), res.getString(R.string.toast_templatesaved), Toast.LENGTH_SHORT).show();
        }
		return true;
	}

}
