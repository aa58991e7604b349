/*
 * Shows the user's purchase history in a RecyclerView. onCreateView inflates the layout and wires
 * up the adapter and layout manager. updateList shows a "fetching" snackbar, then asks the
 * application's requester for an OrderData array. On success it swaps the adapter's array and
 * shows the message view only when the array is empty. Each row shows the coin count formatted for
 * the locale, the main purchasable currency's name, and the server date reformatted in the
 * locale's short style.
 */
package com.zalsatix.eventbrowser.balance;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.balance.OrderData;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HistoryFragment extends IliFragment {

    private static final String TAG = HistoryFragment.class.getName();
    private LinearLayout mRoot;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private OrderHistoryAdapter mAdapter;
    private TextView mTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = (LinearLayout) inflater.inflate(R.layout.balance_history_fragment, container, false);

        mRecyclerView = mRoot.findViewById(R.id.history_recycler_view);
        mTextView = mRoot.findViewById(R.id.history_message);
        mAdapter = new OrderHistoryAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Runs the base-class completion step once all views and the adapter are in place.
        super.onCreateViewEnd(inflater, container, savedInstanceState);
        return mRoot;
    }

    public void updateList() {
        showSnackBarMessage(getResources().getString(R.string.fetchingHistory));

        IliApplication.getInstance().getIliRequester().getPurchaseHistory(new NetworkResponseHandler<OrderData[]>() {
            @Override
            public void onRequestAddedToQueue(int reqId) {

            }

            @Override
            public void onSuccess(OrderData[] response) {
                // The adapter is null if the response arrives before onCreateView has run, and
                // then nothing is updated.
                if (mAdapter != null) {
                    mAdapter.updateList(response);

                    // An empty array shows the message view in place of rows; any other result
                    // hides it again.
                    if (response.length == 0) {
                        mTextView.setVisibility(View.VISIBLE);
                    } else {
                        mTextView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
                // A failure that comes after the user left the screen has no view to show in.
                if (getView() != null) {
                    showSnackBarMessage(getString(R.string.errorConnectingToServer));
                }
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                // Keeps the base handler's behaviour, then adds a log entry with the server's
                // localized error text.
                super.onServerFailed(error);

                String errorMessage = error.getMessage(IliApplication.getInstance());
                Log.e("Purchase History", "purchase history failed from server: " + errorMessage);
            }
        });
    }

    private void showSnackBarMessage(String message) {
        // Null or empty messages are skipped; showing relies on mRoot having been set by
        // onCreateView.
        if (message != null && !message.isEmpty()) {
            Snackbar.make(mRoot, message, Snackbar.LENGTH_SHORT).show();
        }
    }

    public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.ViewHolder> {
        /**
         * Starts as an empty array so that getItemCount returns 0 before the first response
         * arrives.
         */
        private OrderData[] orderData = new OrderData[0];
        private NumberFormat numberFormat;
        private DateFormat dateFormat;


        public OrderHistoryAdapter() {
            numberFormat = NumberFormat.getInstance();
            // DateFormat.getInstance uses the SHORT date and time style of the default locale.
            dateFormat = DateFormat.getInstance();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView mIconView;
            private TextView mTitleView;
            private TextView mPriceView;
            private TextView mDateView;

            private ViewHolder(View v) {
                super(v);
                mIconView = v.findViewById(R.id.image);
                mTitleView = v.findViewById(R.id.title);

                //description is currently set as the billing date
                mDateView = v.findViewById(R.id.datePurchased);
                mPriceView = v.findViewById(R.id.price);
            }
        }

        @Override
        public OrderHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_history_data_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The coin count is formatted with locale grouping, for example 12500 becomes "12,500"
            // in a US locale.
            holder.mPriceView.setText(numberFormat.format(orderData[position].getCoins()));

            BalanceConfig balanceConfig = IliApplication.getInstance().getBalanceConfig();
            // Every row gets the same title, taken from the balance config rather than from the
            // order.
            holder.mTitleView.setText(balanceConfig.getMainPurchasableCurrency().getName());


            String date = orderData[position].getDate();
            try {
                // Server dates look like 2020-01-31T12:00:00, with an optional fraction such as
                // .123456; the pattern gains ".SSS" only when a dot is present.
                String format = "yyyy-MM-dd'T'HH:mm:ss";
                int index = date.indexOf('.');
                if (index != -1) {
                    // only milliseconds: six digits would be read as that many milliseconds
                    format += ".SSS";
                    // Example: in "2020-01-31T12:00:00.123456" the dot is at index 19, so
                    // substring(0, 23) keeps ".123"; in "…:00.5" the length 21 is smaller than 23,
                    // so ".5" stays and is parsed as 5 ms.
                    date = date.substring(0, Math.min(date.length(), index + 4));
                }

                // A new parser is built for each bind because the pattern depends on the string;
                // with no zone in the pattern, the time is read in the device's default time zone.
                SimpleDateFormat serverDateFormat = new SimpleDateFormat(format, Locale.getDefault());
                Date printOutDate = serverDateFormat.parse(date);

                holder.mDateView.setText(dateFormat.format(printOutDate));
            } catch (ParseException e) {
                // On a parse failure the date view is left unchanged and the error is only logged.
                Log.e("PurchaseHistory", "formating date", e);
            }

        }

        @Override
        public int getItemCount() {
            return orderData.length;
        }

        /**
         * Replaces the array reference and redraws every row.
         */
        private void updateList(OrderData[] orderData) {
            this.orderData = orderData;
            this.notifyDataSetChanged();
        }
    }
}
