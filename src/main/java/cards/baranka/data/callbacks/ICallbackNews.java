/*
 * Delivers the news items as an array, matching ApiResponseNews.response; failures use the
 * inherited methods.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.ApiResponseNews;

public interface ICallbackNews extends ICallbackBase {
    void Success(ApiResponseNews.ResponseNews[] news);
}
