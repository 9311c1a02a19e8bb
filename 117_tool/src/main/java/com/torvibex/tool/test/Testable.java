package com.torvibex.tool.test;

import java.util.List;

/**
 * Implemented by services that can test themselves and report the results.
 */
public interface Testable {

    /**
     * Run the tests and add their results.
     *
     * @param prefix  the prefix of the test names (the path of the service)
     * @param filter  which tests to run: a full test name, or "*" for all
     * @param results the list the results are added to
     * @throws Exception when the tests cannot be run
     */
    void runTests(String prefix, String filter, List<TestResult> results) throws Exception;
}
