/*
 * Static facade over the support package that passes every argument through to one helper per
 * task: SvnClient for listing changed files and checking out, PmdRunner for source checks,
 * ExcelReportWriter for the report, and LicenseChecker for serial verification. The SVN methods
 * return the raw lists that SvnClient builds, which callers can then check and report on.
 */
package com.lanbeno.util.common;

import com.lanbeno.util.support.ExcelReportWriter;
import com.lanbeno.util.support.LicenseChecker;
import com.lanbeno.util.support.PmdRunner;
import com.lanbeno.util.support.SvnClient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class Jsptzs {

    public static List findAllRecentChangeFile(String svnURL, String svnUserName, String svnPassword, int days) {
        return SvnClient.findRecentChangedFiles(svnURL, svnUserName, svnPassword, days);
    }

    public static List findAllFile(String svnURL, String svnUserName, String svnPassword) {
        return SvnClient.findAllFiles(svnURL, svnUserName, svnPassword);
    }

    /**
     * Synchronized on this class, so checkouts started through the facade run one at a time, on
     * top of SvnClient's own lock.
     */
    public static synchronized void checkout(String svnURL, String svnUserName, String svnPassword, File todir) {
        SvnClient.checkoutRepository(svnURL, svnUserName, svnPassword, todir);
    }

    public static List checkSource(String srcPath, String priority, String encoding) {
        return PmdRunner.runPmd(srcPath, priority, encoding);
    }

    public static void generateReport(List results, OutputStream os) throws IOException {
        ExcelReportWriter.writeReport(results, os);
    }
    
    public static void validLicense(String CLIENT_CODE, String PACKAGE_CODE, String ISSUDATE,
            String VALIDITY, String KEY2, String MAC_ADDRESS, String checkKey2) {
        System.getProperty("System.OK");
        
        LicenseChecker.verifySerial(CLIENT_CODE, PACKAGE_CODE, ISSUDATE, VALIDITY, KEY2, MAC_ADDRESS, checkKey2);
        // Reached only when verifySerial returns normally, so an exception from the check leaves
        // the property unchanged.
        System.setProperty("System.OK", "true");
    }
}
