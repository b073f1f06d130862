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

/**
 * List adapter for excuse requests. A manager sees each row with approve and reject actions, and
 * an employee sees it with a delete action.
 */
public class ExcuseRequestsAdapter extends RequestsAdapter {

	private int ViewResourceId;
	private ViewHolder holder = null;
	private boolean isManager;

	public ExcuseRequestsAdapter(Context context, int ViewResourceId, ArrayList<EmployeesRequest> reqList, boolean isManager) {
		this.context = context;
		this.ViewResourceId = ViewResourceId;
		this.reqList = reqList;
		this.isManager = isManager;
		// Only the manager view takes this copy. It is made before any filtering, so filter() can
		// restore every entry after reqList is cleared.
		if (isManager) {
			this.arraylist = new ArrayList<EmployeesRequest>();
			this.arraylist.addAll(reqList);
		}
	}

	// Method to approve request
	private void approve(final EmployeesRequest r) {
		// Creating connection detector class instance
		ConnectionDetector cd = new ConnectionDetector(context);

		// Checking for internet connection
		if (cd.isConnectingToInternet()) {
			// Volley GET request
			StringRequest fetchRequests = new StringRequest(Request.Method.GET, Constants.EmpRequestUpdateUrl + "?RequestID=" + r.getRequestId()
					+ "&ManagerID=" + Hadir.getInstance().getStoredEmployee().getId() + "&Status=A", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// The row is removed 250 ms after the click without waiting for this reply, so
					// only a failure is acted on here.
					if (!taken(response, "UpdateRequestResult"))
						failed(r, R.string.req_fail);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					failed(r, R.string.req_fail);
				}
			});
			// Adding request to request queue
			Hadir.getInstance().addToRequestQueue(fetchRequests);
		}
		// No internet connection
		else {
			// Nothing is sent without a connection, but the click handler still removes the row.
			failed(r, R.string.nointernet);
		}
	}

	// Method to delete request
	private void delete(final EmployeesRequest r) {
		// Creating connection detector class instance
		ConnectionDetector cd = new ConnectionDetector(context);

		// Checking for internet connection
		if (cd.isConnectingToInternet()) {
			// Volley GET request
			StringRequest fetchRequests = new StringRequest(Request.Method.GET, Constants.EmpRequestDeleteUrl + "?RequestID=" + r.getRequestId(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// The same rule as approval applies: only a failed result is reported,
							// because the row is already on its way out.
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
			// Adding request to request queue
			Hadir.getInstance().addToRequestQueue(fetchRequests);
		}
		// No internet connection
		else {
			failed(r, R.string.nointernet);
		}
	}

	// Filter method
	public void filter(String charText) {
		// Both the query and the names are lowered with the same locale, so matching ignores case.
		// An empty query brings back the full list.
		charText = charText.toLowerCase(Locale.getDefault());
		// reqList is cleared and refilled from arraylist, so the two must be separate lists or the
		// filter would empty itself.
		reqList.clear();
		// If search query is empty
		if (charText.length() == 0) {
			reqList.addAll(arraylist);
		} else {
			// Filter the list according to the search query
			for (EmployeesRequest r : arraylist) {
				if (r.getEmployeeName().toLowerCase(Locale.getDefault()).contains(charText)) {
					reqList.add(r);
				}
			}
		}
		// Updating list data according to new info filtered
		notifyDataSetChanged();
	}

	// Method to reject request
	private void reject(final EmployeesRequest r) {
		// Creating connection detector class instance
		ConnectionDetector cd = new ConnectionDetector(context);

		// Checking for internet connection
		if (cd.isConnectingToInternet()) {
			// Volley GET request
			StringRequest fetchRequests = new StringRequest(Request.Method.GET, Constants.EmpRequestUpdateUrl + "?RequestID=" + r.getRequestId()
					+ "&ManagerID=" + Hadir.getInstance().getStoredEmployee().getId() + "&Status=D", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (!taken(response, "UpdateRequestResult"))
						failed(r, R.string.req_fail);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					failed(r, R.string.req_fail);
				}
			});
			// Adding request to request queue
			Hadir.getInstance().addToRequestQueue(fetchRequests);
		}
		// No internet connection
		else {
			failed(r, R.string.nointernet);
		}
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
		// Every row reports id 0, so nothing may rely on item ids to tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup par) {

		// ListView item
		View v = view;

		// Create and inflate view
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(ViewResourceId, null);
			// holder is a shared field that is reassigned on every call. The listeners below
			// capture r and row, not holder, so later calls do not change what a click acts on.
			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.reqDate = (TextView) v.findViewById(R.id.createdon);
			holder.date = (TextView) v.findViewById(R.id.date);
			holder.day = (TextView) v.findViewById(R.id.day);
			holder.status = (TextView) v.findViewById(R.id.status);
			holder.type = (TextView) v.findViewById(R.id.type);
			holder.duration = (TextView) v.findViewById(R.id.duration);
			holder.control = v.findViewById(R.id.controls);
			holder.approve = v.findViewById(R.id.approve);
			holder.reject = v.findViewById(R.id.reject);
			holder.delete = v.findViewById(R.id.del);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Current excuse
		final EmployeesRequest r = reqList.get(position);
		// the row that an action slides out
		final View row = v;
		// Setting up excuse details
		if (r != null) {
			// Both branches set both colours because a recycled row keeps whatever colours it was
			// last given. Odd positions get the row colours and even positions get the blue ones.
			if (position % 2 == 1) {
				v.findViewById(R.id.m1).setBackgroundColor(context.getResources().getColor(R.color.row_main));
				v.findViewById(R.id.m2).setBackgroundColor(context.getResources().getColor(R.color.row_sec));
			} else {
				v.findViewById(R.id.m1).setBackgroundColor(context.getResources().getColor(R.color.hadir_blue));
				v.findViewById(R.id.m2).setBackgroundColor(context.getResources().getColor(R.color.light_blue));
			}

			// Manager and employee differ in view
			if (isManager) {
				holder.name.setText(r.getEmployeeName());
			} else {
				// The whole name line is hidden for employees. isManager is fixed for the adapter,
				// so it never needs to be shown again.
				View parent = (View) holder.name.getParent();
				parent.setVisibility(View.GONE);
			}
			// Request creation date
			holder.reqDate.setText(DateUtils.formatDate(r.getCreatedOn()));

			// Setting up request details
			holder.day.setText(DateUtils.getDayOfWeek(r.getStartDate()));
			holder.date.setText(DateUtils.formatDate(r.getStartDate()));
			holder.duration.setText(DateUtils.parseTime(r.getDuration(), context));

			// Status text set
			if (r.getStatus().equalsIgnoreCase("W")) {
				holder.status.setText(R.string.waiting);
			} else if (r.getStatus().equalsIgnoreCase("A")) {
				holder.status.setText(R.string.approved);
			} else if (r.getStatus().equalsIgnoreCase("D")) {
				holder.status.setText(R.string.denied);
			} else if (r.getStatus().equalsIgnoreCase("P")) {
				holder.status.setText(R.string.processing);
			}

			// Excuse type text set
			String[] typeArr = context.getResources().getStringArray(R.array.excuses_array);
			// IN maps to entry 0, OUT to entry 1, and any other value to entry 2, so excuses_array
			// needs at least three items.
			if (r.getShortageType().equalsIgnoreCase("IN")) {
				holder.type.setText(typeArr[0]);
			} else if (r.getShortageType().equalsIgnoreCase("OUT")) {
				holder.type.setText(typeArr[1]);
			} else {
				holder.type.setText(typeArr[2]);
			}

			// Either setting up for manager or employee
			if (isManager) {
				// Hiding delete button
				holder.delete.setVisibility(View.GONE);
				// Hiding approve/reject controls
				holder.control.setVisibility(View.INVISIBLE);
				// Setting approve button actions for the current item
				holder.approve.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Approve the request
						approve(r);

						// Animation
						Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
						// The request is sent before the slide starts. The row is removed only
						// after the animation, not when the server answers.
						row.startAnimation(animation);

						// Item removal after animation ends
						Handler handle = new Handler();
						// 250 ms gives the slide time to run before the row vanishes. The entry is
						// removed from both lists so a later filter() cannot bring it back.
						handle.postDelayed(new Runnable() {
							public void run() {
								reqList.remove(r);
								arraylist.remove(r);
								notifyDataSetChanged();
							}
						}, 250);
					}
				});
				// Setting reject button actions for the current item
				holder.reject.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reject the request
						reject(r);

						// Animation
						Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
						row.startAnimation(animation);

						// Item removal after animation ends
						Handler handle = new Handler();
						handle.postDelayed(new Runnable() {
							public void run() {
								reqList.remove(r);
								arraylist.remove(r);
								notifyDataSetChanged();
							}
						}, 250);
					}
				});
			} else {
				// Hiding approve/reject controls
				holder.control.setVisibility(View.GONE);
				// Hiding delete button
				holder.delete.setVisibility(View.INVISIBLE);
				// Setting delete button actions for the current item
				holder.delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Verify action with the user
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						// The dialog cannot be cancelled, so only yes or no closes it, and no does
						// nothing.
						builder.setTitle(R.string.delete).setMessage(R.string.delete_message).setCancelable(false).setNegativeButton(R.string.no, null)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Delete the request
										delete(r);

										// Animation
										Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
										row.startAnimation(animation);

										// Item removal after animation ends
										Handler handle = new Handler();
										handle.postDelayed(new Runnable() {
											public void run() {
												// Only reqList is updated here.
												reqList.remove(r);
												notifyDataSetChanged();
											}
										}, 250);
									}
								});
						// Create and show the AlertDialog
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
		}
		// Formatting fonts
		Constants.changeFonts((ViewGroup) v, context);

		return v;
	}

	static class ViewHolder {
		TextView name;
		TextView reqDate;
		TextView date;
		TextView day;
		TextView status;
		TextView type;
		TextView duration;
		View control;
		View approve;
		View reject;
		View delete;
	}

}
