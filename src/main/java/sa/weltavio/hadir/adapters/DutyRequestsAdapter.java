/*
 * Lists duty requests in one of two modes. A manager sees each employee's name and buttons to
 * approve or reject. An employee sees a delete button that asks for confirmation first. reqList is
 * the visible list and arraylist is a full copy made at construction; filter rebuilds reqList from
 * arraylist by employee name. Approve, reject and delete each check connectivity and then send a
 * GET through the app's Volley queue, checking the reply with taken and reporting problems through
 * failed, both inherited from RequestsAdapter. Each action slides the row out and removes the
 * request from the list 250 ms later, without waiting for the server to reply.
 */
package sa.weltavio.hadir.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Locale;

import sa.weltavio.hadir.Hadir;
import sa.weltavio.hadir.R;
import sa.weltavio.hadir.model.EmployeesRequest;
import sa.weltavio.hadir.util.ConnectionDetector;
import sa.weltavio.hadir.util.Constants;
import sa.weltavio.hadir.util.DateUtils;

public class DutyRequestsAdapter extends RequestsAdapter {
	/**
	 * A field rather than a local, so each getView call overwrites it with the holder of the row
	 * being bound; the click listeners capture r and row instead.
	 */
	private ViewHolder holder = null;
	private int ViewResourceId; 
	/**
	 * True selects manager mode (name shown, approve and reject buttons); false selects employee
	 * mode (delete button only).
	 */
	private boolean isManager;
	static class ViewHolder {
		TextView name;
		TextView duration;
		TextView date;
		TextView day;
		TextView reqDate;
		TextView status;
		TextView type;
		View control;
		View approve;
		View reject;
		View delete;
		
	}

	/**
	 * Both lists start with the same requests. reqList is the caller's list held by reference, and
	 * arraylist is a separate copy that filter uses as its unfiltered source.
	 */
	public DutyRequestsAdapter(Context context, int ViewResourceId,ArrayList<EmployeesRequest> reqList, boolean isManager) {
		this.context = context;
		this.ViewResourceId = ViewResourceId;
		this.reqList = reqList;
		this.arraylist = new ArrayList<EmployeesRequest>();
		this.arraylist.addAll(reqList);
		this.isManager = isManager;
	}
	
	/**
	 * Sends status A with the stored employee's id as ManagerID. The outcome is known only in the
	 * callbacks, after the row has already been removed on screen.
	 */
	private void approve(final EmployeesRequest r){
		ConnectionDetector cd = new ConnectionDetector(context);
		if(cd.isConnectingToInternet()){

			StringRequest fetchRequests = new StringRequest(Request.Method.GET,Constants.EmpRequestUpdateUrl + "?RequestID="+r.getRequestId()+"&ManagerID="+Hadir.getInstance().getStoredEmployee().getId()+"&Status=A",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// A reply that fails the taken check for the "UpdateRequestResult" key
							// is reported through failed with the generic failure message.
							if (!taken(response, "UpdateRequestResult"))
								failed(r, R.string.req_fail);
							Log.d("Hadir", response);
						}
					}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					failed(r, R.string.req_fail);
				}

			});
			Hadir.getInstance().addToRequestQueue(fetchRequests);
		} else {
			// Without connectivity no request is sent, and failed receives the no-internet message
			// instead.
			failed(r, R.string.nointernet);
		}


	}
	/**
	 * Identifies the request by its id alone; the result is checked against the
	 * "DeleteRequestResult" key.
	 */
	private void delete(final EmployeesRequest r){
		ConnectionDetector cd = new ConnectionDetector(context);
		if(cd.isConnectingToInternet()){

			StringRequest fetchRequests = new StringRequest(Request.Method.GET,Constants.EmpRequestDeleteUrl + "?RequestID="+r.getRequestId(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (!taken(response, "DeleteRequestResult"))
								failed(r, R.string.req_fail);
							Log.d("Hadir", response);
						}
					}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					failed(r, R.string.req_fail);
				}

			});
			Hadir.getInstance().addToRequestQueue(fetchRequests);
		}else {
			failed(r, R.string.nointernet);
		}


	}
	// Filters the requests by employee name
	public void filter(String charText) {
		// Matching is a case-insensitive substring test in the default locale, so the query "AB"
		// matches any name that contains "ab".
		charText = charText.toLowerCase(Locale.getDefault());
		reqList.clear();
		// An empty query restores every request from the full copy.
		if (charText.length() == 0) {
			reqList.addAll(arraylist);
		}
		else
		{
			for (EmployeesRequest r : arraylist)
			{
				if (r.getEmployeeName().toLowerCase(Locale.getDefault()).contains(charText))
				{
					reqList.add(r);
				}
			}
		}
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return reqList.size();
	}

	@Override
	public EmployeesRequest getItem(int position) {
		return reqList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids do not tell rows apart.
		return 0;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup par) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(ViewResourceId, null);
			holder = new ViewHolder();
			
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.reqDate = (TextView) v.findViewById(R.id.createdon);
			holder.date = (TextView) v.findViewById(R.id.date);
			holder.day = (TextView) v.findViewById(R.id.day);
			holder.duration = (TextView) v.findViewById(R.id.duration);
			holder.status = (TextView) v.findViewById(R.id.status);
			holder.type = (TextView) v.findViewById(R.id.type);
			holder.control = v.findViewById(R.id.controls);
			holder.approve = v.findViewById(R.id.approve);
			holder.reject = v.findViewById(R.id.reject);
			holder.delete = v.findViewById(R.id.del);
			
			
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// Get the current request
		final EmployeesRequest r = reqList.get(position);
		// the row that an action slides out
		final View row = v;
		if (r != null) {
			
			// Rows alternate colours by position: odd positions get row_main and row_sec, even
			// positions get hadir_blue and light_blue; for example, position 3 gets row_main.
			if(position % 2 == 1){
				v.findViewById(R.id.m1).setBackgroundColor(context.getResources().getColor(R.color.row_main));
				v.findViewById(R.id.m2).setBackgroundColor(context.getResources().getColor(R.color.row_sec));
			} else{
				v.findViewById(R.id.m1).setBackgroundColor(context.getResources().getColor(R.color.hadir_blue));
				v.findViewById(R.id.m2).setBackgroundColor(context.getResources().getColor(R.color.light_blue));
			}
		
			// In employee mode the whole parent container of the name is hidden with GONE, not
			// just the text.
			if(isManager){
				holder.name.setText(r.getEmployeeName());

			} else{
				View parent = (View) holder.name.getParent();
				parent.setVisibility(View.GONE);
			}
			// The status codes W, A, D and P map to waiting, approved, denied and processing; any
			// other code leaves the status text as it was.
			if(r.getStatus().equalsIgnoreCase("W"))
				holder.status.setText(R.string.waiting);
			else if (r.getStatus().equalsIgnoreCase("A"))
				holder.status.setText(R.string.approved);
			else if (r.getStatus().equalsIgnoreCase("D"))
				holder.status.setText(R.string.denied);
			else if (r.getStatus().equalsIgnoreCase("P"))
				holder.status.setText(R.string.processing);
			holder.reqDate.setText(DateUtils.formatDate(r.getCreatedOn()));
			holder.day.setText(DateUtils.getDayOfWeek(r.getStartDate()));
			holder.date.setText(DateUtils.formatDate(r.getStartDate()));
			holder.duration.setText(DateUtils.parseTime(r.getDuration(), context));
			// Shortage type IN shows the first entry of excuses_array, OUT the second, and any
			// other value the third, so the array must have at least three entries.
			String[] typeArr = context.getResources().getStringArray(R.array.excuses_array);
			if(r.getShortageType().equalsIgnoreCase("IN"))
				holder.type.setText(typeArr[0]);
			else if (r.getShortageType().equalsIgnoreCase("OUT"))
				holder.type.setText(typeArr[1]);
			else
				holder.type.setText(typeArr[2]);


			if(isManager){
				holder.delete.setVisibility(View.GONE);

				// The approve and reject controls start INVISIBLE, so they keep their layout
				// space.
				holder.control.setVisibility(View.INVISIBLE);
				holder.approve.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The server call is sent first, and its result does not hold up the
						// removal that follows.
						approve(r);
						Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
						row.startAnimation(animation);
						Handler handle = new Handler();
						// The 250 ms delay lets the slide-out animation play before the request
						// leaves both lists; because arraylist also drops it, later filtering does
						// not bring it back.
						handle.postDelayed(new Runnable() {
							@Override
							public void run() {
								reqList.remove(r);
								arraylist.remove(r);
								notifyDataSetChanged();
							}
						}, 250);
					}
				});
				holder.reject.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						reject(r);
						Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
						row.startAnimation(animation);
						Handler handle = new Handler();
						handle.postDelayed(new Runnable() {
							@Override
							public void run() {
								reqList.remove(r);
								arraylist.remove(r);
								notifyDataSetChanged();
							}
						}, 250);
					}
				});
				
			} else{
				holder.control.setVisibility(View.GONE);
				// The delete button starts INVISIBLE, so it keeps its layout space.
				holder.delete.setVisibility(View.INVISIBLE);
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The dialog cannot be cancelled; choosing no dismisses it without action,
						// and choosing yes deletes the request and slides the row out.
						AlertDialog.Builder builder =
								new AlertDialog.Builder(context);
						builder.setTitle(R.string.delete)
								.setMessage(R.string.delete_message)
								.setCancelable(false)
								.setNegativeButton(R.string.no, null)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int id) {
												delete(r);
                                                Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
                                                row.startAnimation(animation);
                                                Handler handle = new Handler();
                                                // The removal waits 250 ms for the animation, the
                                                // same as for manager actions.
                                                handle.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        reqList.remove(r);
                                                        notifyDataSetChanged();
                                                    }
                                                }, 250);

											}
										});

						AlertDialog alert = builder.create();
						alert.show();

					}
				});
			}
			
		} 
		
		// Runs on every call, so recycled rows also get the custom fonts.
		Constants.changeFonts((ViewGroup) v, context);
		return v;
	}
	/**
	 * Same flow as approve, but sends status D to deny the request.
	 */
	private void reject(final EmployeesRequest r){
		ConnectionDetector cd = new ConnectionDetector(context);
		if(cd.isConnectingToInternet()){

			StringRequest fetchRequests = new StringRequest(Request.Method.GET,Constants.EmpRequestUpdateUrl + "?RequestID="+r.getRequestId()+"&ManagerID="+Hadir.getInstance().getStoredEmployee().getId()+"&Status=D",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (!taken(response, "UpdateRequestResult"))
								failed(r, R.string.req_fail);
							Log.d("Hadir", response);
						}
					}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					failed(r, R.string.req_fail);
				}

			});
			Hadir.getInstance().addToRequestQueue(fetchRequests);
		}else {
			failed(r, R.string.nointernet);
		}


	}
}
