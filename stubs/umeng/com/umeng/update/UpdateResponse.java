/*
 * Stand-in for the update SDK's reply type, which no registry here serves. The app never reads it.
 */
package com.umeng.update;

/**
 * This stub has no fields, whereas the real reply carries details of the new version.
 */
public class UpdateResponse {
}
