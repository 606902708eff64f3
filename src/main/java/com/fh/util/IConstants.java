package com.fh.util;

import com.fh.hdutil.IConstant;

/**
 * Constants of the legacy flight screen: the same as com.fh.hdutil.IConstant.
 */
public interface IConstants extends IConstant {
}
