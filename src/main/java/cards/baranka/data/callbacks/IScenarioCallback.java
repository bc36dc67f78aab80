/*
 * Receives a TaxiApi.AuthScenario once it is known; onComplete has no failure counterpart.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.server.TaxiApi;

public interface IScenarioCallback {
    void onComplete(TaxiApi.AuthScenario scenario);
}
