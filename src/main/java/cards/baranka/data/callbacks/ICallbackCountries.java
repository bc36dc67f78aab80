/*
 * Country list callback; it extends no base, so failures arrive only as a fail message.
 */
package cards.baranka.data.callbacks;

import java.util.List;

import cards.baranka.data.dataModels.Country;

public interface ICallbackCountries {
    void Success(List<Country> countries);

    void fail(String error);
}
