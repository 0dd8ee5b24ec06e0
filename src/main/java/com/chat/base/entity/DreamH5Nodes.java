/*
 * A plain data holder with public fields and no logic. Each Node pairs a numeric id and a sort
 * value with its url and probeUrl.
 */
package com.chat.base.entity;

import java.util.List;

/** The dream H5 node manifest. */
public class DreamH5Nodes {
    public String entryMode;
    public boolean cfCandidatePoolEnabled;
    public String version;
    public long primaryNodeId;
    public List<Long> backupNodeIds;
    public List<Node> nodes;

    public static class Node {
        public long id;
        public String url;
        public String probeUrl;
        public int sort;
    }
}
