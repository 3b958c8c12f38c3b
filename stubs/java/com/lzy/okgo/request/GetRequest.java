// Stands in for OkGo 3's com.lzy.okgo.request.GetRequest: a GET of one URL, here only handed to
// OkDownload.request.
package com.lzy.okgo.request;

public class GetRequest<T> {
    public final String url;

    public GetRequest(String url) {
        this.url = url;
    }
}
