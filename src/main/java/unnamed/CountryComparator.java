package unnamed;

import java.util.Comparator;

import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter.Data;

/** Countries with more users first, then by name. */
public class CountryComparator implements Comparator<Data> {

    public CountryComparator(Object activity, Object unused) {
    }

    @Override
    public int compare(Data a, Data b) {
        return a.count != b.count ? b.count - a.count : String.valueOf(a.country.name).compareTo(String.valueOf(b.country.name));
    }
}
