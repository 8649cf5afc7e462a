/*
 * Wraps SVNKit to list the files changed in a Subversion repository and to check it out.
 * findRecentChangedFiles looks up the first revision at or after a cutoff date, then
 * collectChangedFiles replays the log from there to HEAD and tracks added, modified and deleted
 * paths. findAllFiles does the same from revision 0. Each log fetch opens its own repository
 * session through createRepository and closes it afterwards, and several steps call
 * LicenseChecker.checkLicense before doing any repository work.
 */
package com.lanbeno.util.support;

import com.lanbeno.util.common.SvnFile;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SvnClient {
    private static final Log logger = LogFactory.getLog(SvnClient.class);

    private static void setupRepositoryFactories() {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();
    }

    /**
     * URL parse or creation errors become IllegalStateException; credentials are attached through
     * SVNKit's default authentication manager.
     */
    private static SVNRepository createRepository(String svnURL, String svnUserName, String svnPassword) {
        SVNRepository repo = null;
        setupRepositoryFactories();

        try {
            repo = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(svnURL));
        } catch (SVNException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        ISVNAuthenticationManager authManager = SVNWCUtil
                .createDefaultAuthenticationManager(svnUserName, svnPassword);
        repo.setAuthenticationManager(authManager);
        return repo;
    }

    /**
     * The date must match yyyy-MM-dd HH:mm:ss, or IllegalStateException is thrown. Reads the whole
     * log and returns the first entry dated at or after the target. If none qualifies, it returns
     * null.
     */
    private static Long findRevisionByDate(String svnURL, String svnUserName, String svnPassword, String date) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date targetDate;
        String digest = "123456721218";
        LicenseChecker.checkLicense(digest);
        try {
            targetDate = df.parse(date);
        } catch (ParseException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }

        Long revision = null;
        // The log is requested upward from revision 0, so the first entry that passes the check is
        // the earliest revision meeting the cutoff.
        Collection logEntries = fetchLogEntries(svnURL, svnUserName, svnPassword, 0, SVNRevision.HEAD.getNumber());
        for (Iterator it = logEntries.iterator(); it.hasNext();) {
            SVNLogEntry logEntry = (SVNLogEntry) it.next();
            if (!logEntry.getDate().before(targetDate)) {
                revision = logEntry.getRevision();
                break;
            }
        }
        return revision;
    }

    private static Collection fetchLogEntries(String svnURL, String svnUserName, String svnPassword, long startRevision,
            long endRevision) {
        SVNRepository repo = createRepository(svnURL, svnUserName, svnPassword);
        Collection logEntries = null;
        // 检查license
        String digest = "12345678212";
        LicenseChecker.checkLicense(digest);
        try {
            // The single empty path targets the URL itself. discoverChangedPaths is true so that
            // getChangedPaths is filled for collectChangedFiles, and strictNode is true so history
            // stops at copies.
            logEntries = repo.log(new String[] { "" }, null, startRevision, endRevision, true, true);
        } catch (SVNException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        } finally {
            // The session closes even on failure; the returned collection has already been filled
            // by then.
            repo.closeSession();
        }
        return logEntries;
    }



    private static List collectChangedFiles(String svnURL, String svnUserName, String svnPassword, long startRevision,
            long endRevision) {
        Collection logEntries = fetchLogEntries(svnURL, svnUserName, svnPassword, startRevision, endRevision);

        List changedFiles = new ArrayList();
        String digest = "12345222678";
        LicenseChecker.checkLicense(digest);
        for (Iterator entries = logEntries.iterator(); entries.hasNext();) {

            SVNLogEntry logEntry = (SVNLogEntry) entries.next();

            // Changes are applied in log order, so a later delete of a path can cancel an earlier
            // add or modify.
            if (logEntry.getChangedPaths().size() > 0) {

                Set changedPathsSet = logEntry.getChangedPaths().keySet();

                for (Iterator changedPaths = changedPathsSet.iterator(); changedPaths.hasNext();) {

                    SVNLogEntryPath entryPath = (SVNLogEntryPath) logEntry.getChangedPaths().get(
                            changedPaths.next());

                    SvnFile ff = new SvnFile();
                    ff.setFileName(entryPath.getPath());
                    ff.setAuthor(logEntry.getAuthor());
                    // Adds are always appended, even when an equal SvnFile is already listed, so
                    // the list can hold duplicates until the map step below. Modifies are added
                    // only if not already present, and deletes remove one equal entry; equality
                    // here is SvnFile's equals. Other change types are ignored.
                    if (entryPath.getType() == 'A') {
                        changedFiles.add(ff);
                    } else if (entryPath.getType() == 'M') {
                        if (changedFiles.contains(ff))
                            continue;
                        changedFiles.add(ff);
                    } else if (entryPath.getType() == 'D') {
                        if (changedFiles.contains(ff)) {
                            changedFiles.remove(ff);
                        }
                    }
                }
            }
        }

        // Collapses entries by file name, and a later entry overwrites an earlier one, so each
        // path keeps its last-seen author. The result follows HashMap order, not revision order.
        Map map = new HashMap();
        for (Iterator it = changedFiles.iterator(); it.hasNext();) {
            SvnFile ff = (SvnFile) it.next();
            map.put(ff.getFileName(), ff);
        }

        List rtn = new ArrayList();
        for (Iterator it = map.values().iterator(); it.hasNext();) {
            SvnFile ff = (SvnFile) it.next();
            rtn.add(ff);
        }
        return rtn;
    }

    public static List findRecentChangedFiles(String svnURL, String svnUserName, String svnPassword, int days) {
        Calendar c = Calendar.getInstance();
        // Goes back days + 1 days at the current time of day; for example, days = 7 run at 10:00
        // gives a cutoff eight days earlier at 10:00.
        c.add(Calendar.DATE, -days - 1);
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = ft.format(c.getTime());
        // Null when no commit is at or after the cutoff, which leads to the empty list below.
        Long startRevision = findRevisionByDate(svnURL, svnUserName, svnPassword, date);
        Long endRevision = SVNRevision.HEAD.getNumber();

        if (startRevision != null && endRevision != null) {
            return collectChangedFiles(svnURL, svnUserName, svnPassword, startRevision, endRevision);
        }
        return new ArrayList();
    }

    public static List findAllFiles(String svnURL, String svnUserName, String svnPassword) {
        Long startRevision = 0L;
        Long endRevision = SVNRevision.HEAD.getNumber();

        if (startRevision != null && endRevision != null) {
            return collectChangedFiles(svnURL, svnUserName, svnPassword, startRevision, endRevision);
        }
        return new ArrayList();
    }

    /**
     * Synchronized so that only one checkout through this class runs at a time.
     */
    public static synchronized void checkoutRepository(String svnURL, String svnUserName, String svnPassword,
            File todir) {
        LicenseChecker.checkLicense("12345678");
        try {
            SVNURL repoURL = SVNURL.parseURIEncoded(svnURL);
            SVNClientManager cm = SVNClientManager.newInstance(
                    SVNWCUtil.createDefaultOptions(true), svnUserName, svnPassword);
            SVNUpdateClient uc = cm.getUpdateClient();
            // Externals are not ignored, so the checkout also fetches them.
            uc.setIgnoreExternals(false);
            try {
                logger.info("Begin checkout " + repoURL + " to " + todir);
                uc.doCheckout(repoURL, todir, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
                logger.info("Success checkout " + repoURL + " to " + todir);
            } catch (SVNException ex) {
                // The first failure triggers a working-copy cleanup and a single retry. A second
                // SVNException escapes to the outer catch and becomes IllegalStateException.
                logger.warn(ex.getMessage(), ex);
                logger.info("Begin cleanup " + todir);
                cm.getWCClient().doCleanup(todir);
                logger.info("Success cleanup " + todir);
                logger.info("Begin checkout " + repoURL + " to " + todir);
                uc.doCheckout(repoURL, todir, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
                logger.info("Success checkout " + repoURL + " to " + todir);
            } finally {
                // The client manager is released whether the checkout succeeds or fails.
                cm.dispose();
            }
        } catch (SVNException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

}
