/*
 * Shows an edit form for one beer's name, brewery, type, alcohol, rating and remarks, prefilled
 * from the fragment arguments, and reports the outcome on the default EventBus rather than through
 * a callback. Arguments is the bundle codec: a caller fills it and passes createBundle() as the
 * fragment arguments, and onCreateDialog reads them back with readBundle. OK posts MyBeerChanged
 * with the edited values. For a nonzero id, a Delete button posts MyBeerRemove instead.
 */
package nl.dralarex.bierapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import org.greenrobot.eventbus.EventBus;

public class AddBeerDialog extends DialogFragment {
	/**
	 * Starts with defaults, so a dialog shown without arguments still has id 0 and an empty name.
	 */
	Arguments args = new Arguments();

	public static class Arguments {
		int id;
		String name = "";
		String brewery;
		String type;
		double alcohol;
		int rating;
		String remarks;

		/**
		 * A null bundle keeps the current values. Missing or null keys fall back to "" or 0, so
		 * after a read, brewery, type and remarks are non-null strings.
		 */
		void readBundle(Bundle bundle) {
			if (bundle == null)
				return;
			id = bundle.getInt("id", 0);
			name = bundle.getString("name", "");
			brewery = bundle.getString("brewery", "");
			type = bundle.getString("type", "");
			alcohol = bundle.getDouble("alcohol", 0.0);
			rating = bundle.getInt("rating", 0);
			remarks = bundle.getString("remarks", "");
		}

		/**
		 * Writes the same seven keys that readBundle reads, so a round trip through the fragment
		 * arguments keeps every value.
		 */
		Bundle createBundle() {
			Bundle bundle = new Bundle();
			bundle.putInt("id", id);
			bundle.putString("name", name);
			bundle.putString("brewery", brewery);
			bundle.putString("type", type);
			bundle.putDouble("alcohol", alcohol);
			bundle.putInt("rating", rating);
			bundle.putString("remarks", remarks);
			return bundle;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		args.readBundle(getArguments());
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // Get the layout inflater
	    LayoutInflater inflater = LayoutInflater.from(builder.getContext());
	    final View view = inflater.inflate(R.layout.beer_add_dialog, null, false);
	    final EditText name = (EditText)view.findViewById(R.id.name);
	    name.setText(args.name);
	    final EditText brewery = (EditText)view.findViewById(R.id.brewery);
	    brewery.setText(args.brewery);
	    final EditText type = (EditText)view.findViewById(R.id.beer_type);
	    type.setText(args.type);
	    final EditText alcohol = (EditText)view.findViewById(R.id.beer_alcohol);
	    alcohol.setText(Double.toString(args.alcohol));
	    final EditText remarks = (EditText)view.findViewById(R.id.remarks);
	    remarks.setText(args.remarks);

	    final RatingBar rating = (RatingBar)view.findViewById(R.id.rating);
	    // The rating is stored as whole half-stars: a stored 7 shows as 3.5 stars.
	    rating.setRating((float)args.rating / 2.0f);
	    
	    builder.setTitle(R.string.beer_add)
	    	.setView(view)
	           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Converts back to half-stars: 3.5 stars becomes 7. The cast truncates the
	            	   // float.
	            	   int ratings = (int)(rating.getRating() * 2);
	            	   double alcohol_d = 0;
	            	   // Text that Double.valueOf cannot parse, such as an empty field or "4,5",
	            	   // is posted as alcohol 0.
	            	   try {
	            		   alcohol_d = Double.valueOf(alcohol.getText().toString());
	            	   } catch (NumberFormatException e) {
	            		   // not a number: keep 0
	            	   }
	            		   
	            	   // args.id is sent back unchanged so the subscriber can tell which beer was
	            	   // edited.
	            	   EventBus.getDefault().post(new MyBeerChanged(args.id, name.getText().toString(),
	            			   brewery.getText().toString(), type.getText().toString(),
	            			   alcohol_d, ratings, remarks.getText().toString()));
	                   dialog.dismiss();
	               }
	           });
	    // Id 0 gets a Cancel button that posts nothing. Any other id gets a Delete button in the
	    // neutral slot.
	    if (args.id == 0)
	    	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        });
	    else 
    	builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Only the id travels with the removal. The form's edited values are dropped.
                EventBus.getDefault().post(new MyBeerRemove(args.id));
            }
        });
	    return builder.create();
	    
	}
	
	/**
	 * Event payloads. Their fields are package-private, so only subscribers in this package read
	 * them.
	 */
	static public class MyBeerChanged {
		int id;
		String name;
		String brewery;
		String type;
		double alcohol;
		int rating;
		String remarks;
		
		public MyBeerChanged(int id, String name, String brewery, String type,
				double alcohol, int rating, String remarks) {
			super();
			this.id = id;
			this.name = name;
			this.brewery = brewery;
			this.type = type;
			this.alcohol = alcohol;
			this.rating = rating;
			this.remarks = remarks;
		}
	}
	
	static public class MyBeerRemove {
		int id;

		public MyBeerRemove(int id) {
			super();
			this.id = id;
		}
	}
}
