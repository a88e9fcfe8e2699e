/*
 * Binds rows of a contacts cursor that has "name", "_id" and "friend_id" columns. A row whose
 * friend_id is "0" shows an invite button that opens an SMS with a prepared text to the number.
 * Other rows hide the button and show a placeholder avatar whose tag carries that user's image URL
 * for loading elsewhere. newView inflates contact_list_item, and bindView refills recycled rows.
 */
package it.quanoto.app.friends;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.quanoto.app.R;
import it.quanoto.app.utils.Constants;
import it.quanoto.app.utils.Utils;

public class SocialContactsAdapter extends CursorAdapter 
{
	@Override
	public void bindView(View view, final Context context, Cursor cursor) 
	{
		final TextView btn = view.findViewById(R.id.inviteBtn);
		TextView name = view.findViewById(R.id.userName);
		final TextView number = view.findViewById(R.id.phone);
		ImageView image = view.findViewById(R.id.userPhoto);
		
		String contactName = cursor.getString(cursor.getColumnIndex("name"));
		name.setText(contactName);
		
		// The "_id" column holds the phone number, which is shown and used as the SMS recipient.
		final String phone = cursor.getString(cursor.getColumnIndex("_id"));
		number.setText(phone);
		
		String id = cursor.getString(cursor.getColumnIndex("friend_id"));
		
		if(id.equals("0")) // Non amico
		{
			btn.setVisibility(View.VISIBLE);
			image.setVisibility(View.GONE);
			// Clearing the tag stops recycled rows from keeping another contact's image URL.
			image.setTag(null);
		}
		else {
			String url = Constants.getUSER_IMAGE_BASE_URL() + id + ".jpg";
			image.setTag(url);
			image.setVisibility(View.VISIBLE);
			
			BitmapDrawable bd = (BitmapDrawable)context.getResources().getDrawable(R.drawable.user_image);
			int width = (int)(context.getResources().getDisplayMetrics().density * 50);
			int border = (int)(context.getResources().getDisplayMetrics().density * 2);
			image.setImageBitmap(Utils.getRoundedBitmap(bd.getBitmap(), width, border));
			btn.setVisibility(View.GONE);
		}
		
		// Set again on every bind, so a recycled row sends to its current number.
		btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Uri uri = Uri.parse("smsto:" + phone);
				Intent it1 = new Intent(Intent.ACTION_SENDTO,uri);
				it1.putExtra("sms_body", context.getString(R.string.invite_sms_text));
				// NEW_TASK is needed because the context passed in may not be an activity.
				it1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it1);
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.contact_list_item, parent, false);
	}
	
	public SocialContactsAdapter(Context context, Cursor cursor) {
		// Flags 0 turn off automatic requery and content-observer registration.
		super(context, cursor,0);
	}
}
