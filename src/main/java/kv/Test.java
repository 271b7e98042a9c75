/*
 * Starts and stops the kvds and kvms server processes for native tests, running each command
 * through /bin/sh with output sent to a per-test file. starts() must come before any test traffic
 * and kills() after it; both act on the shared static Process fields, and the static block loads
 * the kv library and picks the binary directory from ARCH.
 */
package kv;

import java.io.File;

public class Test {
    static String obj="/NO/DIR/";
    static String dir, test;
    static Process ds, ms, ds2, ds3;

    static {
        System.loadLibrary("kv");
        String arch = System.getenv("ARCH");
        if (arch == null)
           arch = "linux64";
        // With ARCH unset this is obj/tlinux64; the launch commands refer to ../obj, so they
        // assume a working directory one level below it.
        obj = "obj/t" + arch;
        test = "TestPts";
    }
    
    static void sleep(int sec)
    {
        try { Thread.sleep(sec*1000); }
        catch (Exception e) {}
    }

    static void kill(Process proc)
    {
        if (proc==null) return;
        try { proc.destroy(); }
        catch (Exception e) {}
    }

    static int wait(Process proc)
    {
        if (proc==null) return -1;
        try { proc.waitFor(); return proc.exitValue(); }
        catch (Exception e) {}
        return -1;
    }

    static Process system(String cmd, String out)
    {
        if (out==null || "".equals(out)) out = "/dev/null";
        String[] a = {"/bin/sh", "-c", ""};
        // Stdin is /dev/null and stdout and stderr both go to out; a null or empty out discards
        // them.
        a[2] = "(" + cmd + ")</dev/null >" + out + " 2>&1";
        try {
            return Runtime.getRuntime().exec(a);
        }
        catch (Exception e) { throw new Err("exec: " + e); }
    }

    static void kills()
    {
        System.err.printf("killing kvms kvds...\n");
        kill(ds); ds=null; kill(ms); ms=null;
        if (ds2!=null) {kill(ds2);ds2=null;}
        if (ds3!=null) {kill(ds3);ds3=null;}
        // pkill -9 also ends servers not held in these fields, and the sleep gives them two
        // seconds to exit.
        try {wait(system("pkill -9 kvds; pkill -9 kvms", null));}catch(Exception e){}
        sleep(2);
    }

    static void starts()
    {
        starts(false);
    }

    static void starts(boolean adds)
    {
        String spread;
        // dir is chosen once per run; TDIR is used only if that path exists.
        if (dir==null) {
            dir="/tmp";
            String tdir = System.getenv("TDIR");
            if (tdir != null) {
                try {if (new File(tdir).exists()) dir = tdir;}
                catch (Exception e) {}
            }
        }
        wait(system("rm -f " + dir + "/kv.* " + dir + "/kvm.* ctests/" + test + ".*[md]sout", "/dev/null"));
        System.out.printf("starting kvds out %s.kvdsout\n", test);
        String user = System.getenv("USER");
        if (user==null) user="none";
        String kvPath = dir + "/kv." + user + ".test";
        String prefix = "export KVTEST=1;";
        spread = System.getenv("KVSPREAD");
        if (spread!=null) prefix = "export KVSPREAD=" + spread + "; " + prefix;
        ds = system(prefix + " ../" + obj + "/kvds -i   -DOC '127.0.0.1!9767' "+kvPath+" '127.0.0.1!9766' ", "ctests/" + test + ".kvdsout");
        if (adds) {
            System.out.printf("starting kvds out %s.2.kvdsout\n", test);
            kvPath = dir + "/kv." + user + ".2.test";
            ds2 = system(prefix + "../" + obj + "/kvds -i -DOC '127.0.0.1!9768' "+kvPath+" '127.0.0.1!9766' ", "ctests/" + test + ".2.kvdsout");
            System.out.printf("starting kvds out %s.3.kvdsout\n", test);
            kvPath = dir + "/kv." + user + ".3.test";
            ds3 = system(prefix + "../" + obj + "/kvds -i  -DOC '127.0.0.1!9769' "+kvPath+" '127.0.0.1!9766' ", "ctests/" + test + ".3.kvdsout");
        }
        System.out.printf("starting kvms out %s.kvmsout\n", test);
        ms = system(prefix + "../" + obj + "/kvms -DQMON  -ii  '127.0.0.1!9766' " + dir + "/kvm." + user, "ctests/" + test + ".kvmsout");
        // A fixed pause lets the servers start; nothing checks that they did.
        sleep(5);
    }
}
