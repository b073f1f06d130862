package sa.weltavio.hadir.adapters;

import android.content.Context;
import android.os.Handler;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sa.weltavio.hadir.model.EmployeesRequest;

/**
 * What the excuse, duty and vacation request adapters share: their lists, and
 * what they do when the service did not take an approve, reject or delete.
 */
abstract class RequestsAdapter extends BaseAdapter {
	protected Context context;
	protected List<EmployeesRequest> reqList;
	// all the requests, for the filter
	protected ArrayList<EmployeesRequest> arraylist;

	// Whether the service's answer says that it took the action
	static boolean taken(String response, String result) {
		try {
			// A body that is not JSON, a missing key, or a value that is not a boolean all count
			// as not taken.
			return new JSONObject(response).getBoolean(result);
		} catch (JSONException e) {
			return false;
		}
	}

	// Tells the user that the action was not taken, and puts the request back once the list has let it go
	void failed(final EmployeesRequest r, int message) {
		Toast.makeText(context, context.getResources().getText(message), Toast.LENGTH_LONG).show();
		// The Handler is bound to the calling thread's looper, so this must run on a thread that
		// has one. The request comes back at the end of the lists, not at its old place.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				reqList.add(r);
				// arraylist may be null when no filter copy exists.
				if (arraylist != null)
					arraylist.add(r);
				notifyDataSetChanged();
			}
		}, 250);
	}
}
