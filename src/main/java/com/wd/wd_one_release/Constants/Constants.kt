/*
 * Declares a singleton object that currently holds no members or state.
 */
package com.wd.wd_one_release.Constants

object Constants {

}
