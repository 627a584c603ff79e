package unnamed;

import android.widget.TextView;

/** The views of one wallet event row. */
public class WalletViewHolder {
    public TextView dateView, monthView, titleView, descriptionView, amountView, changeView, balanceView;
}
