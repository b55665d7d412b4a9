// Stand-in of the host platform (not the platform): a grouping of a DataSet; finish() gives one row per group.
package kd.bos.algo;

public interface GroupbyDataSet {

    DataSet finish();
}
