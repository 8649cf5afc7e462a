/*
 * Tests the SVN jobs against a fresh local repository built for each test, with the licence
 * treated as passed through the same two system properties. After setUp the history is: revision 1
 * by alice adds A and B, revision 2 by bob changes B and adds C, and revision 3 by carol deletes
 * A, so HEAD holds B and C. The tests compare the jobs' file lists by path and author, and check a
 * checkout against HEAD.
 */
package com.lanbeno.util.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbeno.util.support.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * SVN jobs on a file:// repository where alice adds A and B, bob modifies B and adds C, carol
 * deletes A. Runs behind the state a passed licence check leaves.
 */
public class SvnJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repoDir;
    private String url;
    private File wc;

    @Before
    public void setUp() throws Exception {
        System.setProperty("System.OK", "true");
        System.setProperty("System.serialNo", HostInfo.getMachineCode());
        repoDir = tmp.newFolder("repo");
        SVNURL repoURL = SVNRepositoryFactory.createLocalRepository(repoDir, true, false);
        url = repoURL.toString();
        wc = tmp.newFolder("wc");
        SVNClientManager.newInstance().getUpdateClient().doCheckout(repoURL, wc, SVNRevision.HEAD,
                SVNRevision.HEAD, SVNDepth.INFINITY, false);
        write(new File(wc, "A"), "a");
        write(new File(wc, "B"), "b");
        commit("alice", wc, new File[] {new File(wc, "A"), new File(wc, "B")});
        write(new File(wc, "B"), "b by bob");
        write(new File(wc, "C"), "c");
        // Committing the whole working copy also sends bob's edit of B in his revision, even
        // though only C is passed in as added.
        commit("bob", wc, new File[] {new File(wc, "C")});
        // The delete is only scheduled here and goes in with carol's commit.
        SVNClientManager.newInstance().getWCClient().doDelete(new File(wc, "A"), false, false);
        commit("carol", wc, new File[0]);
    }

    @After
    public void clearLicense() {
        System.clearProperty("System.OK");
        System.clearProperty("System.serialNo");
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static void commit(String author, File wc, File[] added) throws Exception {
        // The user name given here becomes the revision author, which is the author the jobs
        // report.
        SVNClientManager cm = SVNClientManager.newInstance(null, author, "");
        for (int i = 0; i < added.length; i++) {
            // Depth EMPTY adds only the named path, and each entry here is a plain file.
            cm.getWCClient().doAdd(added[i], false, false, false, SVNDepth.EMPTY, false, false);
        }
        cm.getCommitClient().doCommit(new File[] {wc}, false, "by " + author, null, null, false, false,
                SVNDepth.INFINITY);
    }

    private static Map authorsByName(List files) {
        Map map = new HashMap();
        for (Iterator it = files.iterator(); it.hasNext();) {
            SvnFile file = (SvnFile) it.next();
            map.put(file.getFileName(), file.getAuthor());
        }
        // Equal sizes mean no path was listed twice, since a second entry would overwrite the
        // first in the map.
        assertEquals(files.size(), map.size());
        return map;
    }

    @Test
    public void findAllFileListsLivePathsWithTheirFirstAuthor() {
        Map files = authorsByName(Jsptzs.findAllFile(url, "u", "p"));

        assertEquals(2, files.size());
        // B was changed by bob but is reported with alice, who added it. A is absent because carol
        // deleted it.
        assertEquals("alice", files.get("/B"));
        assertEquals("bob", files.get("/C"));
    }

    @Test
    public void recentFilesAreEmptyWhenNothingChangedInTheWindow() throws Exception {
        // Right after setUp every revision falls inside the window of 7, so the recent list
        // matches the full one.
        assertEquals(authorsByName(Jsptzs.findAllFile(url, "u", "p")),
                authorsByName(Jsptzs.findAllRecentChangeFile(url, "u", "p", 7)));

        write(new File(wc, "D"), "d");
        commit("dave", wc, new File[] {new File(wc, "D")});
        // The repository refuses revision property changes unless this hook exits with 0.
        File hook = new File(repoDir, "hooks/pre-revprop-change");
        write(hook, "#!/bin/sh\nexit 0\n");
        hook.setExecutable(true);
        SVNRepository repo = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -2);
        // Every revision, from 0 up to dave's, is dated two months back, which lies outside the
        // window.
        for (long rev = 0; rev <= repo.getLatestRevision(); rev++) {
            repo.setRevisionPropertyValue(rev, SVNRevisionProperty.DATE,
                    SVNPropertyValue.create(SVNDate.formatDate(c.getTime())));
        }

        assertTrue(Jsptzs.findAllRecentChangeFile(url, "u", "p", 7).isEmpty());
    }

    @Test
    public void checkoutPutsHeadIntoTheFolder() throws Exception {
        // The folder does not exist beforehand, so checkout has to create it.
        File todir = new File(tmp.getRoot(), "checkout");

        Jsptzs.checkout(url, "u", "p", todir);

        assertFalse(new File(todir, "A").exists());
        // The \A delimiter makes Scanner return the whole file as one token.
        assertEquals("b by bob", new Scanner(new File(todir, "B"), "UTF-8").useDelimiter("\\A").next());
        assertTrue(new File(todir, "C").exists());
    }
}
