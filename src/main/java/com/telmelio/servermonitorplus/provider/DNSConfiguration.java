/*
 * Holds the three settings of a DNS check: record type, domain to look up and expected results.
 * DNSProtocol compares the record type with "A", "CNAME", "NS" or "MX", and tests each answer as a
 * substring of the expected results.
 */
package com.telmelio.servermonitorplus.provider;

public class DNSConfiguration {
    private String record_type;
    private String lookup_domain;
    private String expected_results;

    public DNSConfiguration() {
    }

    public DNSConfiguration(String record_type, String lookup_domain, String expected_results) {
        this.record_type = record_type;
        this.lookup_domain = lookup_domain;
        this.expected_results = expected_results;
    }

    public String getRecord_type() {
        return record_type;
    }

    public void setRecord_type(String record_type) {
        this.record_type = record_type;
    }

    public String getLookup_domain() {
        return lookup_domain;
    }

    public void setLookup_domain(String lookup_domain) {
        this.lookup_domain = lookup_domain;
    }

    public String getExpected_results() {
        return expected_results;
    }

    public void setExpected_results(String expected_results) {
        this.expected_results = expected_results;
    }
}
