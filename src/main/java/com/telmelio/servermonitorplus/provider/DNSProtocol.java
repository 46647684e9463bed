/*
 * Checks a DNS server by running one lookup against it, then turns the outcome into a stored log
 * and a display status. accessServer reads the record type, domain and expected answers from the
 * site's protocol_identity JSON, and uses the site address as the resolver. It stores the elapsed
 * time and the answers in a LogInfo, with code 1000 when answers came back and 1001 when there was
 * no answer array or a parse or host error. getStatus and checkStatusByLogInfo map codes 1000 and
 * 1001, together with the saved connection timeout, to "normal", "warning", "false" or "unknown".
 */
package com.telmelio.servermonitorplus.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.activity.EditServerActivity;
import com.telmelio.servermonitorplus.callback.IUpdateFinishListener;
import com.telmelio.servermonitorplus.util.Log;

import java.net.UnknownHostException;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DNSProtocol extends UpdateStatusAbstractProtocol {

    @Override
    public LogInfo accessServer(SiteInfo siteInfo, Context context, boolean isTimingUpdate, IUpdateFinishListener updateFinishListener) {
        initValues(context);
        int statusCode = 0;
        // The start time is taken before parsing, so requestTime also covers config parsing and
        // resolver setup. The same value is stored as the log's timestamp.
        long start = System.currentTimeMillis();
        long end;
        int requestTime = 0;
        String protocolContent = "";
        // In the catch path the log carries the configured expected results unchanged, because the
        // rewrite below has not run yet.
        String expectedResult = null;
        LogInfo logInfo = null;
        try {
            String protocolIdentity = siteInfo.getProtocol_identity();
            // With an empty identity nothing is looked up and no log is inserted, so null is
            // returned. The listener is still notified.
            if (!TextUtils.isEmpty(protocolIdentity)) {
                DNSConfiguration configuration = EditServerActivity.analysisDNSJson(
                        protocolIdentity);
                String record_type = configuration.getRecord_type();
                String domain_name = configuration.getLookup_domain();
                expectedResult = configuration.getExpected_results();
                // Any record type other than the four handled below leaves -1, which is passed to
                // Lookup as is.
                int resultType = -1;

                if (record_type.equals("A")) {
                    resultType = Type.A;
                } else if (record_type.equals("CNAME")) {
                    resultType = Type.CNAME;
                } else if (record_type.equals("NS")) {
                    resultType = Type.NS;
                } else if (record_type.equals("MX")) {
                    resultType = Type.MX;
                }

                Log.d("CHECHKOUT", "address: " + siteInfo.getSite_address());
                Lookup lookup = new Lookup(domain_name, resultType);
                String dns_server = siteInfo.getSite_address();
                // The site address names the DNS server. If it cannot be resolved, an
                // UnknownHostException is thrown and handled below.
                Resolver resolver = new SimpleResolver(dns_server);
                // dnsjava's int overload of setTimeout takes seconds.
                resolver.setTimeout(60);
                lookup.setResolver(resolver);
                lookup.run();
                // dnsjava returns null here when the lookup did not succeed, which gives code
                // 1001. An empty array leaves statusCode at 0, so it is logged as a failure with
                // code "0".
                Record records[] = lookup.getAnswers();
                end = System.currentTimeMillis() - start;
                requestTime = (int) end;
                StringBuilder expectedResultBuilder = new StringBuilder();
                StringBuilder protocolContentBuilder = new StringBuilder();
                if (records != null) {
                    if (records.length > 0) {
                        statusCode = 1000;
                        for (int i = 0; i < records.length; i++) {
                            String record = records[i].rdataToString();
                            // This is a substring test against the configured string. Example:
                            // expected "a", answers "a" and "b" give protocolContent "a,b" and
                            // expectedResult ",b", since the comma is appended even when a record
                            // is skipped.
                            if (!expectedResult.contains(record)) {
                                expectedResultBuilder.append(record);
                            }
                            protocolContentBuilder.append(record);
                            if (i < records.length - 1) {
                                expectedResultBuilder.append(',');
                                protocolContentBuilder.append(',');
                            }
                        }
                    }
                } else {
                    statusCode = 1001;
                }
                protocolContent = protocolContentBuilder.toString();
                Log.d("CHECKOUT", "protocolContent: " + protocolContent + "expectedResult" + expectedResult);
                // From here expectedResult no longer holds the configured value; it holds the
                // answers not found in it, and that is what is stored in the log.
                expectedResult = expectedResultBuilder.toString();

                // The two branches differ only in the tenth argument: 1 for a 1000 result and 0
                // otherwise.
                if (statusCode == 1000) {
                    logInfo = new LogInfo(0, siteInfo.getId(),
                            statusCode + "", requestTime, 0, start, protocolContent,
                            0, "", 1, expectedResult, siteInfo.getProtocol_identity(), siteInfo.getPort_type());
                } else {
                    logInfo = new LogInfo(0, siteInfo.getId(),
                            statusCode + "", requestTime, 0, start, protocolContent,
                            0, "", 0, expectedResult, siteInfo.getProtocol_identity(), siteInfo.getPort_type());
                }
                serverMonitor.mDateBaseAdapter.insertLog(logInfo);
            }

        } catch (TextParseException | UnknownHostException e) {
            // The elapsed time up to the error is still recorded, and the exception text replaces
            // the answer list as protocolContent.
            end = System.currentTimeMillis() - start;
            requestTime = (int) end;
            statusCode = 1001;
            protocolContent = e.toString();
            logInfo = new LogInfo(0, siteInfo.getId(),
                    statusCode + "", requestTime, 0, start, protocolContent,
                    0, "", 0, expectedResult, siteInfo.getProtocol_identity(), siteInfo.getPort_type());
            serverMonitor.mDateBaseAdapter.insertLog(logInfo);
            e.printStackTrace();
        }
        // Scheduled updates never notify. A manual run notifies with "DNS" even when nothing was
        // looked up.
        if (!isTimingUpdate && updateFinishListener != null)
            updateFinishListener.onFinish("DNS");
        return logInfo;
    }

    @Override
    public StatusResult getStatus(SiteInfo siteInfo, List<StatusResult> statusResultList, Context context) {
        StatusResult statusResult = new StatusResult();
        String site_name = siteInfo.getSite_name();
        String site_id = siteInfo.getId() + "";
        String status_code = siteInfo.getStatus_code();
        int request_time = siteInfo.getRequest_time();
        statusResult.setSiteType("server");
        statusResult.setSiteId("#" + site_id);
        statusResult.setSiteName(site_name);
        if (!TextUtils.isEmpty(status_code) && status_code.equals(String.valueOf(1000))) {
            SharedPreferences sharedPrfs_server_default_value = context.getSharedPreferences
                    ("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
            // The threshold is "connection_timeout_data" in that preferences file, 30000 by
            // default. With the default, 30000 gives "warning" and 29999 gives "normal".
            int waring_out_time = sharedPrfs_server_default_value.getInt("connection_timeout_data",
                    30000);
            if (request_time >= waring_out_time) {
                statusResult.setNormal("warning");
            } else {
                statusResult.setNormal("normal");
            }
            // The format receives the server port and the request time.
            String statusString = String.format(context.getString(R.string.normal_server_status), String.valueOf
                    (siteInfo.getServer_port()), request_time);
            statusResult.setStatusString(statusString);
        } else if (!TextUtils.isEmpty(status_code) && status_code.equals(String.valueOf(1001))) {
            statusResult.setNormal("false");
            String statusString = String.format(context.getString(R.string.error_ping_status), request_time);
            statusResult.setStatusString(statusString);
        } else {
            statusResult.setStatusString(context.getString(R.string.unknown));
            statusResult.setNormal("unknown");
        }
        // With a null list only the result is returned, and refreshDataSource is skipped.
        if (statusResultList != null) {
            super.refreshDataSource(siteInfo, statusResultList, statusResult);
        }
        return statusResult;
    }

    @Override
    public String checkStatusByLogInfo(LogInfo logInfo, SiteInfo siteInfo, Context context) {
        String normal = "";
        // A request time of 0 means "unknown" and returns before the status code is parsed.
        if (logInfo.getRequest_time() == 0) {
            normal = "unknown";
        } else {
            // A status code that is not numeric makes parseInt throw, and nothing here catches it.
            int status_code = Integer.parseInt(logInfo.getStatus_code());
            SharedPreferences sharedPrfs_server_default_value = context.getSharedPreferences
                    ("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
            int waring_out_time = sharedPrfs_server_default_value.getInt("connection_timeout_data",
                    30000);
            if (status_code == 1000) {
                if (logInfo.getRequest_time() >= waring_out_time) {
                    normal = "warning";
                } else {
                    normal = "normal";
                }
            } else if (status_code == 1001) {
                normal = "false";
            } else {
                normal = "unknown";
            }
        }
        return normal;
    }
}
