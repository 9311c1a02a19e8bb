package com.torvibex.app.ext.asset_inventory.model;

import java.util.Comparator;
import java.util.Date;

/**
 * A Comparator of dates which return the date more recent upstream
 */
public final class VerifyDateSorter implements Comparator<VerifyObject> {

    /** {@inheritDoc} */
    @Override
    public final int compare(VerifyObject o1, VerifyObject o2) {
        // A missing date counts as time 0, so such objects sort after every date later than the
        // epoch.
        long time1=0;
        Date dt = o1.getVerifiedDateTime();
        if(dt!=null){
            time1=dt.getTime();
        }
        //We get teh time
        long time2=0;
        dt = o2.getVerifiedDateTime();
        if(dt!=null){
            time2=dt.getTime();
        }
        //We compare and return
        double value=time1-time2;
        // The result is inverted, so the most recent date comes first. For example, 2000 vs 1000
        // gives -1 and o1 is placed before o2.
        if(value>0){
            return -1;
        } else if(value<0){
            return 1;
        } else{
            return 0;
        }
    }
}
