package com.torvibex.mapping3d.session.upload.tool;

import com.torvibex.mapping3d.account.BentleyIMSLogin;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.tool.setting.StringEncoder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

/**
 * Running a job list: a job that cannot be made, here for want of its resource file, is skipped
 * and the run goes on with the next job.
 */
class UploadToolTest {

    @Test
    void aJobWithoutItsResourceFileIsSkipped(@TempDir File dir) throws Exception {
        Properties user = new Properties();
        user.setProperty("UserName", StringEncoder.encode(BentleyIMSLogin.USERNAME));
        user.setProperty("Password", StringEncoder.encode("secret"));
        ArrayList<Properties> jobs = new ArrayList<Properties>();
        for (String name : new String[] {"missing1.opc", "missing2.opc"}) {
            Properties job = new Properties();
            job.setProperty("JobType", "new");
            job.setProperty("ResourceFileName", name);
            jobs.add(job);
        }
        StringWriter log = new StringWriter();
        Mapping3D.bentleyIMSLogin = new BentleyIMSLogin(null);
        try {
            assertDoesNotThrow(() -> UploadTool.runJobs(new ArrayList<Properties>(), user, jobs,
                    new File(dir, "jobs.xml").getPath(), null, new PrintWriter(log, true), null));
        } finally {
            Mapping3D.bentleyIMSLogin = null;
        }
    }
}
