/*
 * Holds one node's name, fixed, and its delay, which may change.
 */
package com.galdalio.clash.entity

class ClashNodebBean(val name: String, var delay: Int)
