package cn.telrenix.im.crystalgift.entity;

import java.util.List;

/** The latest ledger entries, newest first. */
public class BrickLedgerPage {
    public List<BrickLedgerEntry> list;
}
