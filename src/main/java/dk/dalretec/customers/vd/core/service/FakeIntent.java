/*
 * Holds a numeric id plus one optional payload: a transit area, an area name or a download flag.
 * Each constructor sets the id and at most one payload; doDownload stays false unless the boolean
 * constructor gets true.
 */
package dk.dalretec.customers.vd.core.service;

public class FakeIntent {
  int id;
  RefreshHandler.PublicTransportArea area;
  String areaP4;
  boolean doDownload = false;

  FakeIntent(int id) {
    this.id = id;
    this.doDownload = false;
  }
  FakeIntent(int id, RefreshHandler.PublicTransportArea area) {
    this.id = id;
    this.area = area;
    this.doDownload = false;
  }
  FakeIntent(int id, String areaName) {
    this.id = id;
    this.areaP4 = areaName;
  }
  FakeIntent(int id, boolean doDownload) {
    this.id = id;
    this.doDownload = doDownload;
  }
}
