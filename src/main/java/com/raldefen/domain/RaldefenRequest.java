/*
 * Builds the query for one server request. The constructor fills a parameter map with fixed osv,
 * fmt and mos values plus the caller's category, subcategory, query, company id and master format,
 * and getUrl joins them onto baseUrl. Master format is checked at construction, so an instance
 * never holds any other value there.
 */
package com.raldefen.domain;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class RaldefenRequest {
  private static final String OSV = "osv";
  private static final String OSV_VALUE = "2.3";
  private static final String FMT = "fmt";
  private static final String FMT_VALUE = "json";
  private static final String MOS = "mos";
  private static final String MOS_VALUE = "10";
  private static final String CATEGORY = "cat";
  private static final String CATEGORY_VALUE = "100";
  private static final String SUBCATEGORY = "scat";
  private static final String MASTER_FORMAT = "mf";
  private static final String QUERY_STRING = "qstr";
  private static final String COMPANY_ID = "coid";
  private static final String EQUALS = "=";
  private static final String AMPERSAND = "&";
  private static final String BASE_PATH = "/mobile/mobile_app.pl";

  /**
   * Transient, so Gson and Java serialization skip it. getQueryParams hands out this live map, so
   * changes made there show up in getUrl.
   */
  private transient final Map<String, String> params = new HashMap<String, String>();
  private transient final String baseUrl;

  public RaldefenRequest(String category, String subCategory, String masterFormat, String queryString, String companyId, String baseUrl) {
    params.put(OSV, OSV_VALUE);
    params.put(FMT, FMT_VALUE);
    params.put(MOS, MOS_VALUE);
    params.put(CATEGORY, category);
    params.put(SUBCATEGORY, subCategory);
    params.put(QUERY_STRING, queryString);
    params.put(COMPANY_ID, companyId);
    setMasterFormat(masterFormat);

    this.baseUrl = baseUrl;
  }

  /**
   * Shortcut that fixes cat to CATEGORY_VALUE "100"; the other arguments pass straight to the
   * constructor.
   */
  public static RaldefenRequest getInstance(String scat, String masterFormat, String queryString, String companyId, String baseUrl) {
    return new RaldefenRequest(CATEGORY_VALUE, scat, masterFormat, queryString, companyId, baseUrl);
  }

  /**
   * Accepts only "95" or "04"; any other value, null included, throws IllegalArgumentException,
   * which makes the constructor throw too.
   */
  void setMasterFormat(String masterFormat) {
    if (!"95".equals(masterFormat) && !"04".equals(masterFormat)) {
      throw new IllegalArgumentException("Bad MF: " + masterFormat);
    }

    params.put(MASTER_FORMAT, masterFormat);
  }

  public Map<String, String> getQueryParams() {
    return params;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Builds baseUrl + BASE_PATH + "?" + pairs joined by "&". For example, baseUrl "B" gives
   * "B/mobile/mobile_app.pl?k1=v1&k2=v2". Values are URL-encoded, and a null value leaves its
   * pair out. Pair order follows HashMap iteration, not insertion order.
   */
  public String getUrl() {
    if (baseUrl == null) {
      throw new IllegalArgumentException("baseUrl cannot be null");
    }
    StringBuilder url = new StringBuilder(baseUrl);
    url.append(BASE_PATH).append("?");

    boolean isFirst = true;
    for (Map.Entry<String, String> entry : params.entrySet()) {
      // Null values are skipped before isFirst changes, so null entries at the start never produce
      // a stray "&" right after "?".
      if (entry.getValue() == null) {
        continue;
      }
      if (isFirst) {
        isFirst = false;
      } else {
        url.append(AMPERSAND);
      }

      // Keys are appended raw and only values are encoded with Uri.encode, so a query "a b"
      // becomes "qstr=a%20b".
      url.append(entry.getKey()).append(EQUALS).append(Uri.encode(entry.getValue()));
    }

    return url.toString();
  }
}
