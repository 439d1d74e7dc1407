package com.pelverix.model;

public class DownloadGroupInfo {
}
