package com.taltelor.VTCL.common.Interfaces;

/** Marker interface used to identify IQ message objects. */
public interface IBaseIQMessage {
}
