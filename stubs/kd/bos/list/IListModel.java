/* Platform stand-in: the data side of a list: the entity whose records it shows. */
package kd.bos.list;

public interface IListModel {
    String getEntityId();
}
