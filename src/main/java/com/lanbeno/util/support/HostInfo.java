/*
 * Finds the host's IP and MAC address by running the platform's network command and scanning its
 * text output. The static initializer caches both in static fields once, while getMachineCode
 * repeats the MAC lookup on every call and hashes it through LicenseChecker.md5Hex. All three
 * scanners parse the same way: trim the line, match a key prefix, drop text up to afterKey, then
 * cut at stop.
 */
package com.lanbeno.util.support;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class HostInfo {
    private static String ip = null;
    private static String mac = null;
    static {
        try {
            ip = resolveIp();
            mac = resolveMac();
        } catch (Throwable e) {
            ip = "127.0.0.1";
        }
    }


    private static String resolveIp() {
        String osName = System.getProperty("os.name").toLowerCase();
        String ip = null;
        try {
            if (osName.startsWith("linux")) {
                ip = runCommandForValue("/sbin/ip addr", "inet ", "", "/");
            }else if( osName.startsWith("window") ) {
                ip = runCommandForValue("ipconfig /all", "IP Address", ": ", "(");
                if(ip == null) {
                    // Fallback for Chinese-language ipconfig output, whose label is followed by a
                    // bare colon.
                    ip = runCommandForValue("ipconfig /all", "IPv4 地址", ":", "(");
                }
            }else if(osName.startsWith("aix") ) {
                ip = runCommandForValue("ifconfig -a", "inet ", "", "netmask");
            }else {
                throw new IllegalStateException("Not support OS:"+osName);
            }
        }catch(Exception e) {
            throw new IllegalStateException(e.toString(),e);
        }
        // No non-loopback address was found, so the loopback address is used instead of null.
        if(ip == null) {
            ip = "127.0.0.1";
        }
        return ip;
    }


    private static String runCommandForValue(String cmd,String key,String afterKey,String stop)throws Exception{
        Process process = Runtime.getRuntime().exec(cmd);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = null;
        while((line = reader.readLine()) != null) {
            line = line.trim();

            if( line.startsWith(key)) {
                line = line.substring(key.length()).trim();
                int idx = line.indexOf(afterKey);
                line = line.substring(idx+afterKey.length()).trim();
                idx = line.indexOf(stop);
                if( idx > -1 ) {
                    line = line.substring(0,idx);
                }
                // Loopback addresses are skipped and the scan continues, so the first non-127
                // address is returned.
                if(!line.startsWith("127.")) {
                    reader.close();
                    process.destroy();
                    return line;
                }
            }
        }
        reader.close();
        process.destroy();
        return null;
    }

    
    private static String resolveMac() {
        String osName = System.getProperty("os.name").toLowerCase();
        String mac = null;
        try {
            if (osName.startsWith("linux")) {
                // The value after "link/ether" is cut at the first space, which drops the trailing
                // "brd …" part.
                mac = extractFirstValue("/sbin/ip addr", "link/ether", "", " ");
            }else if( osName.startsWith("window") ) {
                // Four attempts in turn: the English label and then the Chinese label in the
                // default charset, then both labels again decoded as GBK.
                mac = extractFirstValue("ipconfig /all", "Physical Address", ": ", "(");
                if(mac == null) {
                    mac = extractFirstValue("ipconfig /all", "物理地址", ":", "(");
                }
                if(mac == null) {
                    mac = extractValueGbk("ipconfig /all", "Physical Address", ": ", "(");
                }
                if(mac == null) {
                    mac = extractValueGbk("ipconfig /all", "物理地址", ":", "(");
                }
            }else {
                throw new IllegalStateException("Not support OS:"+osName);
            }
        }catch(Exception e) {
            throw new IllegalStateException(e.toString(),e);
        }
        // Unlike the IP lookup, this has no fallback, so the result is null when no line matches.
        return mac;
    }


    /**
     * Returns the first match without any loopback filter, unlike runCommandForValue.
     */
    private static String extractFirstValue(String cmd,String key,String afterKey,String stop)throws Exception{
        Process process = Runtime.getRuntime().exec(cmd);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = null;
        while((line = reader.readLine()) != null) {
            line = line.trim();

            if( line.startsWith(key)) {
                line = line.substring(key.length()).trim();
                int idx = line.indexOf(afterKey);
                line = line.substring(idx+afterKey.length()).trim();
                idx = line.indexOf(stop);
                if( idx > -1 ) {
                    line = line.substring(0,idx);
                }
                return line;
            }
        }
        return null;
    }
    /**
     * Decodes the command output as GBK, and any exception gives null instead of propagating.
     */
    private static String extractValueGbk(String cmd,String key,String afterKey,String stop)throws Exception{
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),"GBK"));
            String line = null;
            while((line = reader.readLine()) != null) {
                line = line.trim();

                if( line.startsWith(key)) {
                    line = line.substring(key.length()).trim();
                    int idx = line.indexOf(afterKey);
                    line = line.substring(idx+afterKey.length()).trim();
                    idx = line.indexOf(stop);
                    if( idx > -1 ) {
                        line = line.substring(0,idx);
                    }
                    return line;
                }
            }
        }catch(Exception e) {
        }
        return null;
    }

    
    public static String getMachineCode() {
        // Runs resolveMac again instead of reading the cached field; a null MAC joins the prefix
        // as the text "null" before hashing.
        return new LicenseChecker().md5Hex("acmecorp"+resolveMac()).toLowerCase();
    }
    
}
