package unnamed;

import com.dalmemex.client.app.fragment.DalmemexConnectFragment;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter.Data;

import java.util.Comparator;

/** The connect grid's countries, most users first. */
public class CountryComparator2 implements Comparator<Data> {

    public CountryComparator2(DalmemexConnectFragment fragment, Object unused) {
    }

    @Override
    public int compare(Data a, Data b) {
        return Integer.compare(b.count, a.count);
    }
}
