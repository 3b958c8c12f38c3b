// Stands in for OkGo 3's com.lzy.okgo.model.HttpHeaders: request headers kept in insertion order.
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

public class HttpHeaders extends LinkedHashMap<String, String> {
}
