/*
 * Collects the hardware addresses of the machine's network interfaces. Each address is written as
 * two uppercase hex digits per byte, joined by dashes. Duplicates are dropped and the list is
 * sorted, so its order does not depend on the order in which the interfaces are listed.
 */
package org.op.tools.macid;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** the machine's MAC addresses, sorted, so the order is stable across runs */
public class MacId {
    public List<String> getMacIds() {
        List<String> ids = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Interfaces without an address give null or an empty array and are skipped.
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02X keeps leading zeros, so each byte becomes exactly two digits.
                    sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
                }
                // Interfaces sharing a hardware address add it only once.
                if (!ids.contains(sb.toString())) {
                    ids.add(sb.toString());
                }
            }
        } catch (SocketException e) {
            // no interfaces: empty list
        }
        Collections.sort(ids);
        return ids;
    }
}
