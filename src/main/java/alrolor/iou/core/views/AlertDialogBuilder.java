/*
 * Builds an AlertDialog.Builder that uses the dlg_alert layout and the IOUWhite_Dialog style, with
 * the message placed in the layout's own text view. The resource-id overload turns ids into
 * strings and hands off to the string overload. Callers add buttons and show the dialog
 * themselves.
 */
package alrolor.iou.core.views;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import alrolor.iou.core.R;

public class AlertDialogBuilder
{
	public static AlertDialog.Builder create(Activity context, int title, int text)
	{
		// A title id of 0 means no title: it becomes "", so the string overload skips setTitle.
		// The text id is always looked up, so it must be a valid string resource.
		return create(context, title == 0
								? ""
								: context.getResources().getString(title),
							context.getResources().getString(text));
	}
	
	public static AlertDialog.Builder create(Activity context, String title, String text)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dlg_alert, (ViewGroup) context.findViewById(R.id.layout_root));

		TextView tv = (TextView) layout.findViewById(R.id.dialog_text);
		tv.setText(text);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.IOUWhite_Dialog);
		builder.setView(layout);
		
		// With a non-empty title the dialog_padder view is hidden, so the padder shows only in
		// untitled dialogs.
		if (!TextUtils.isEmpty(title))
		{
			layout.findViewById(R.id.dialog_padder).setVisibility(View.GONE);
			builder.setTitle(title);
		}
		return builder;
	}
}
