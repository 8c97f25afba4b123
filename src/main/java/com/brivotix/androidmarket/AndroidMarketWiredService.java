/*
 * Sends queries to the Android Market service and turns its replies into result objects. Each
 * query starts from an encoded request template held as a constant, which fromStringToProtoBuf
 * turns into a ProtoBuf message. The inherited fulfillTemplateHeader then fills the header, the
 * query fields are written at fixed tag paths, and runMarketRequest sends the request. The reply
 * is a nested ProtoBuf that is walked by tag number into ApplicationResult,
 * ApplicationSearchResult, ApplicationComments or raw image bytes. The one instance field,
 * useAndroid16Templates, is fixed at construction from the SDK version and picks the template
 * family for application lookup and rating. Package downloads skip the templates and use a plain
 * HTTP GET whose body stream goes back to the caller.
 */
package com.brivotix.androidmarket;

import com.google.common.io.protocol.ProtoBuf;
import com.brivotix.androidmarket.bo.ApplicationComments;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.brivotix.androidmarket.bo.ApplicationSearchResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Declared final. The device and account values passed to the constructors go to
 * AndroidMarketService, and the download method reads them back as androidDeviceId and
 * authenticationToken.
 */
public final class AndroidMarketWiredService extends AndroidMarketService {

	/**
	 * getTenIcons turns each constant into the resource code it writes into tag 3 of an icon
	 * entry: LaunchIcon gives 0 through the default branch, ScreenCapture gives 1 and
	 * PromotionalImage gives 3.
	 */
	public enum ResourceType {
		LaunchIcon, PromotionalImage, ScreenCapture
	}

	/**
	 * Every method parses its template again on each call, so these String constants stay
	 * unchanged. The tag paths a method writes into must match the layout of the template it
	 * loads.
	 */
	private final static String get10IconsAndroidMarket1002Template = "CsgCCuABRFFBQUFKWUFBQUNfdkFRSmpwLUQ4SV9icFVSNEJVQm1wSGJuWUVSeHpPUy1rWXhic3BYNkprWnhPbndlM1RGQkh6VDg5Z01hSFkzSUVnZ0JvdjhFdGl0T3F1M0JPMDR0eEI3ZDI2UGRrTVR4eEJ1TTNsRmxxY0J3eGIxM1QxVjZIUWNSdkE3cGdRWVQ1YU5oaExQZDVFM0h3OVdRMTlWclFWdm9WQkFka2lfakRXZjNHZGNxb2tjMTRNLWE0RW02cFUweGVSQ2hwTGs2d2hiZWlPSDFpblc5VVdDOFplbG4QABjUDCIPOTcwN2U0N2M4ZjQ3ZDNhKgdkcmVhbTo0MgJmcjoCRlJCB0FuZHJvaWRKB0FuZHJvaWRSBjMxMDI2MFoGMzEwMjYwYglhbS1nb29nbGVqDzNhYTZhNjIyYWNiZGRhMRNaGwoULTU2MDUwMDI0MzE4MzAxNjU2MDYYACIBMBQTWhsKFC02Nzc2MjE2MjI0MDcyMTE3NTk0GAAiATAUE1oaChMtNTI1MjM4OTIxOTYyODUyNjU1GAAiATAUE1obChQtNDQ5NzgyMTQ3NTc4OTEzNTY2MRgAIgEwFBNaGQoSLTc0MjkxNTE2MzA3NjYxNTQ1GAAiATAUE1oaChM1NDMxNTY4NTg2NjIxNDM0NTQxGAAiATAUE1oaChM4MDkyMjAwNDI3NDY4NzI0NzU4GAAiATAUE1oZChI0NjI5NTc2Nzg3ODkwNTM4NjYYACIBMBQTWhoKEzYzNTc4MDg0NjY0MTQzNzUzMzAYACIBMBQTWhsKFC01MzU5NDg3NTg1Mzc4MTg2MzA1GAAiATAU";

	/**
	 * This icon template holds ten repeated entries under tag 2. That is why getIcons sends at
	 * most ten ids per request and getTenIcons removes the entries it does not fill.
	 */
	private final static String get10IconsAndroidMarket3002306Template = "CuwDCvYCRFFBQUFBOEJBQUJ2ck15bm9fNEV2QjVoYzYxZ2s1bmQySVpqNkxNWHdaTFZQQkdweU5fV1gzTkdCSzBHMUVSN2o1by1EQkRnZUNpUGJzS0pPN3o5LVVNNjY2S3RKS2poOTk0NUQzTTdHalg4UWQyZ3JxZEVkQmNWWFFUbGpSVjlfbkF6VmhfMU9SNlQ5NmRXbXB3bmt5ZXQxQUZFVHp1RFZVUkQtV2ljaUMtTk50ZDdTZE5OQmV0WmJWWGNOeTNZeDh5eXhUUVdwOXUxak5COVNMTXdNX1BaSDNtOXBDUjR5RzItUFc0Z3dQZ0luRHdZdTlfSW5RVDRBakt3OGd3cDEzTUY5X1gxX2dRV1BteTd6VXRtRFFNeGllazgyaVZMNmFmNkhEQkdraXJqZzRIVUhDR0Ytd0lkUmlFeGVJY21RX1hhYkMxak95Y1VSUzN3NDBTU0pVR0RTdUdPMWEzZFU4MHJjZjY3MV82MW1iT1VRbEdkZ0EQABjCn7cBIhAzMjFiY2UxZWQ0MDM4ZDI4KglwYXNzaW9uOjkyAmZyOgJGUkIIT3JhbmdlIEZKCE9yYW5nZSBGUgUyMDgwMVoFMjA4MDFiEWFtLWFuZHJvaWQtZ29vZ2xlahAzYjI2YjU4ZmQ3OGZjY2I4E1okChQtMTA0NzIzMjA4ODUxNjkxNTM2MRgAIgEwKOADMKAGOPABFBNaIwoTMTQ1MzM2ODQ1MDI1Mzc5NjM2MBgAIgEwKOADMKAGOPABFBNaIwoTMjk2MTEyNDc1NjIyNTU3OTc4NxgAIgEwKOADMKAGOPABFBNaJAoULTMzMzM1ODE5NTY2Mjc4NTEwMjUYACIBMCjgAzCgBjjwARQTWiQKFC0zMzE3MjM1MDA4MzY0OTg0MTAxGAAiATAo4AMwoAY48AEUE1ojChMyMDQzMDMyNzcyMTQ4MjA2MTQzGAAiATAo4AMwoAY48AEUE1oiChIxMjYxOTExNzgyMjQ3MzM4NjkYACIBMCjgAzCgBjjwARQTWiMKEzY5MTkxMzc0MTExNzc3MzgzMjUYACIBMCjgAzCgBjjwARQTWiMKEzM2MDc1ODAyNTYzMjY0MDIyNTYYACIBMCjgAzCgBjjwARQTWiMKEzExNzYzNTQ1MTEyODkxMTM2NDYYACIBMCjgAzCgBjjwARQ";

	private final static String get1ApplicationAndroid15Template = "CqUCCssBRFFBQUFJOEFBQUNEaDZOc1dkdUlqRVlxNFZFRnE3dkh4aFViVHNSc2VpcnFBNmxNRHltdVhEaVRsVkYyU1lySlJESDBqWDB1TkJHV0xKSU1GcEVJNFBXemlBZmhjTmlfcGJLdmVIbEhibW1hbGdaVGFVOTY1X3czdUFVcjRrRy1LNGc1WEhvVXVERVRYc2RLeEszc2xGTG1uYUlzTFE4WGhEZnRPdjZYRlh2YkFSbVFGamFzcTRnMUE5enZGRV9kM0hkbGNRbll5TG8QABjqByIPOTcwN2U0N2M4ZjQ3ZDNhKgdkcmVhbTozMgJmcjoCRlJCB0FuZHJvaWRKB0FuZHJvaWRSBjMxMDI2MFoGMzEwMjYwYgxhbS1nb29nbGUtdXMTIhUiETk1MjA0MzE3ODIxMDI1OTI2MAEUEyoZChE5NTIwNDMxNzgyMTAyNTkyNhAAGAMgARQ";

	private final static String get1ApplicationAndroid16Template = "CoYDCrYCRFFBQUFOb0FBQUFNSUZaaFN4SXFnWmRjSjBMRGR5anRDZTJ4MVpzMjJUcU9Qak9QcVJsSWY0UDZYWnRFVGVIY3pfOEdZeHJZd1plZ2w3OXlJQm12V1hHdnZjRWFfd1BoV2dSVUZadEJtZktXeU1tZWlhUTg4cWZpM0dBTWdEdjliMUdIb18wVWFSQU9ES0h0YkYwZ3EwNG4xd3FaYVFJNlJkOUMyYWxqRG9ZYWVkR3V2OUlhdXdURWtMUGpsSDZ5VjJ1SUZtbDhWeFJURTljMC1lMnZ0cmhiZzJnSGRGcUZ2TlByREg2SjVuR2tpYWxhQWRpazlBOEVpd3Y2YjAtUUNJNktVTko2REtrSnFBdk1EUFl0RjRHZHlPaC1DX3pKaE5fbGhHX3JTeTRJOEluYVdLLWhBdxAAGNQMIhAyMDAxNDVkYTU1NWZmMzgwKgdkcmVhbTo0MgJmcjoCRlJCAEoAUgBaAGIJYW0tZ29vZ2xlahA3MzQ4MzY3ODYxYWY2MDg5ExoCCgAiFyITNzc4OTg3ODY1NzIxODQ2MzM3MDABFA";

	private final static String get2ApplicationsTemplate = "CsgCCuABRFFBQUFKWUFBQUNfdkFRSmpwLUQ4SV9icFVSNEJVQm1wSGJuWUVSeHpPUy1rWXhic3BYNkprWnhPbndlM1RGQkh6VDg5Z01hSFkzSUVnZ0JvdjhFdGl0T3F1M0JPMDR0eEI3ZDI2UGRrTVR4eEJ1TTNsRmxxY0J3eGIxM1QxVjZIUWNSdkE3cGdRWVQ1YU5oaExQZDVFM0h3OVdRMTlWclFWdm9WQkFka2lfakRXZjNHZGNxb2tjMTRNLWE0RW02cFUweGVSQ2hwTGs2d2hiZWlPSDFpblc5VVdDOFplbG4QABjUDCIPOTcwN2U0N2M4ZjQ3ZDNhKgdkcmVhbTo0MgJmcjoCRlJCB0FuZHJvaWRKB0FuZHJvaWRSBjMxMDI2MFoGMzEwMjYwYglhbS1nb29nbGVqDzNhYTZhNjIyYWNiZGRhMRMiLCITODA5MjIwMDQyNzQ2ODcyNDc1OCITODE1ODE2NzY0NDYyMzcyNjI2MzABFBNaGgoTODA5MjIwMDQyNzQ2ODcyNDc1OBgDIgEwFBNaGQoSNDYyOTU3Njc4Nzg5MDUzODY2GAMiATAUE1obChQtNjc0NzUyNjUxNDE2Mjg3NDYyMBgDIgEwFA";

	/**
	 * Used by getApplicationComments whatever the SDK version, unlike the application lookup,
	 * which chooses between the 1.5 and 1.6 templates.
	 */
	private final static String getApplicationsCommentsAndroid16Template = "CoYDCrYCRFFBQUFOb0FBQUFNSUZaaFN4SXFnWmRjSjBMRGR5anRDZTJ4MVpzMjJUcU9Qak9QcVJsSWY0UDZYWnRFVGVIY3pfOEdZeHJZd1plZ2w3OXlJQm12V1hHdnZjRWFfd1BoV2dSVUZadEJtZktXeU1tZWlhUTg4cWZpM0dBTWdEdjliMUdIb18wVWFSQU9ES0h0YkYwZ3EwNG4xd3FaYVFJNlJkOUMyYWxqRG9ZYWVkR3V2OUlhdXdURWtMUGpsSDZ5VjJ1SUZtbDhWeFJURTljMC1lMnZ0cmhiZzJnSGRGcUZ2TlByREg2SjVuR2tpYWxhQWRpazlBOEVpd3Y2YjAtUUNJNktVTko2REtrSnFBdk1EUFl0RjRHZHlPaC1DX3pKaE5fbGhHX3JTeTRJOEluYVdLLWhBdxAAGNQMIhAyMDAxNDVkYTU1NWZmMzgwKgdkcmVhbTo0MgJmcjoCRlJCAEoAUgBaAGIJYW0tZ29vZ2xlahA3MzQ4MzY3ODYxYWY2MDg5EyobChMzNzUyOTcwNDkxMzc0ODM0MTMzEAAYAyABFA";

	private final static String getByDateApplicationsTemplate = "CqUCCssBRFFBQUFJOEFBQUNRRlptVlFRZGIta2VveVMzSU9uTUVSM3NNNHVaeVNRRUNlUDg3M1FQZ3N4RXoxSlg1VHhyWmJSUHl0NjFkVW1UdHlEN204dURBbGlFVjlBR2toelRxWU0zVzJ1dzlTaU1fVFdOQ0I1WWlTX0ZoWTJNWHhwMmFmN0ZMWjlkZ3RIb3JWTFpPTWRCNmE5OEwwZFNDWkZQaEp2b0x2dVpxTEI3bF85VFBxN0ZaQTRGRExkYUhJVjF5OHRIZHN2ejI5bVUQABjqByIPOTcwN2U0N2M4ZjQ3ZDNhKgdkcmVhbTozMgJmcjoCRlJCB0FuZHJvaWRKB0FuZHJvaWRSBjMxMDI2MFoGMzEwMjYwYgxhbS1nb29nbGUtdXMTGgwKCjEyNzc0MTE5MjYiCggBOAJACkgKUAAU";

	private final static String getByPopularityApplicationsTemplate = "CqUCCssBRFFBQUFJOEFBQUNRRlptVlFRZGIta2VveVMzSU9uTUVSM3NNNHVaeVNRRUNlUDg3M1FQZ3N4RXoxSlg1VHhyWmJSUHl0NjFkVW1UdHlEN204dURBbGlFVjlBR2toelRxWU0zVzJ1dzlTaU1fVFdOQ0I1WWlTX0ZoWTJNWHhwMmFmN0ZMWjlkZ3RIb3JWTFpPTWRCNmE5OEwwZFNDWkZQaEp2b0x2dVpxTEI3bF85VFBxN0ZaQTRGRExkYUhJVjF5OHRIZHN2ejI5bVUQABjqByIPOTcwN2U0N2M4ZjQ3ZDNhKgdkcmVhbTozMgJmcjoCRlJCB0FuZHJvaWRKB0FuZHJvaWRSBjMxMDI2MFoGMzEwMjYwYgxhbS1nb29nbGUtdXMTGg0KCy0xNDIwODEwNDQyIgoIATgBQABIClAAFA";

	private final static String getInstalledApplicationsTemplate = "CoYDCrYCRFFBQUFOb0FBQUFNSUZaaFN4SXFnWmRjSjBMRGR5anRDZTJ4MVpzMjJUcU9Qak9QcVJsSWY0UDZYWnRFVGVIY3pfOEdZeHJZd1plZ2w3OXlJQm12V1hHdnZjRWFfd1BoV2dSVUZadEJtZktXeU1tZWlhUTg4cWZpM0dBTWdEdjliMUdIb18wVWFSQU9ES0h0YkYwZ3EwNG4xd3FaYVFJNlJkOUMyYWxqRG9ZYWVkR3V2OUlhdXdURWtMUGpsSDZ5VjJ1SUZtbDhWeFJURTljMC1lMnZ0cmhiZzJnSGRGcUZ2TlByREg2SjVuR2tpYWxhQWRpazlBOEVpd3Y2YjAtUUNJNktVTko2REtrSnFBdk1EUFl0RjRHZHlPaC1DX3pKaE5fbGhHX3JTeTRJOEluYVdLLWhBdxAAGNQMIhAyMDAxNDVkYTU1NWZmMzgwKgdkcmVhbTo0MgJmcjoCRlJCAEoAUgBaAGIJYW0tZ29vZ2xlahA3MzQ4MzY3ODYxYWY2MDg5EyIEKAEwARQ";

	private final static String postApplicationCommentTemplate = "CroCCuABRFFBQUFKTUFBQUNWMFNTU2c0eHdvVmd1dzcwNFdOc2UzZGxEY3o3ajFfS3MwZXRjVGMzLWhuVFI0a1hlSWtScWtaSTNOa3o2TWJZb1pLWHRIMm1nQ28zWjhOZGw5d004RVZ6OERZZE0zNmpnUkdiVWZodURoUmhHRHF4T2w1OFYwb2pDazU5bmxFZnp3WG5GaVlsQVJmNDNLN3RhV2FYTWFvZGlGeEdCMk1UaDFuR21vT2h6T1N6ZU14RzNodzRBTlpoa0Y1RmRHVFp5S2tkTE9kQjEzVlRLSkZDbjI1cGsQABjqByIPOTcwN2U0N2M4ZjQ3ZDNhKgdkcmVhbTozMgJlbjoCVVNCB0FuZHJvaWRKB0FuZHJvaWRSBjMxMDI2MFoGMzEwMjYwYgxhbS1nb29nbGUtdXMTMi8KEzMxNzU2OTcyOTY4NzE4MTMyOTcSGAoWVmVyeSBoYW5keSBhcHBsaWNhdGlvbhQ";

	private final static String postApplicationRatingAndroid15Template = "CroCCuABRFFBQUFKTUFBQUNWMFNTU2c0eHdvVmd1dzcwNFdOc2UzZGxEY3o3ajFfS3MwZXRjVGMzLWhuVFI0a1hlSWtScWtaSTNOa3o2TWJZb1pLWHRIMm1nQ28zWjhOZGw5d004RVZ6OERZZE0zNmpnUkdiVWZodURoUmhHRHF4T2w1OFYwb2pDazU5bmxFZnp3WG5GaVlsQVJmNDNLN3RhV2FYTWFvZGlGeEdCMk1UaDFuR21vT2h6T1N6ZU14RzNodzRBTlpoa0Y1RmRHVFp5S2tkTE9kQjEzVlRLSkZDbjI1cGsQABjqByIPOTcwN2U0N2M4ZjQ3ZDNhKgdkcmVhbTozMgJlbjoCVVNCB0FuZHJvaWRKB0FuZHJvaWRSBjMxMDI2MFoGMzEwMjYwYgxhbS1nb29nbGUtdXMTMhkKEzMxNzU2OTcyOTY4NzE4MTMyOTcSAhAEFA";

	private final static String postApplicationRatingAndroidMarket182Template = "Cr8DCssCRFFBQUFPNEFBQUJ3WTE1R1U0aFJHSnlUQU9wLWpObWdwaE8zQXYySXhMendpM25MWktLb2pWU1JDaVFhbUNSRjRoMk9sMk8tYVQyQXdIWFFPeVVnQlkwWXFvTERtMXk4Q01LTW16OFRzcWpIRkxuRlNPSk1zaXZlNUNIREh0THY5a1dMclo3cExJUW1veDZHN3E1M1Z1c1gxcXdyWTJkdUtyTEw1T3NFS1ZTb05hckJTbjdTUEpFVXdVblFVVzRGRUxXYTVtUGNYUmJ0MU01OHpsa0c2cVhEN3J0VkNNZ1pfRmV0YXFwNEZxSkFDVDhzYjVHVlZndG1ZOWdGdzd5cG53WmExa1Q1dnRtQlhnSjFwc3o2OTk3eEhiejVCTFZfUS10bjBqdk5wMDhBdzlfNHNBLWVIcDNYZEpkbWFNSGIxekVFbWlsQktKYxAAGJwOIhAzOGMyMWY3YmFlZDYxZDQ1KglwYXNzaW9uOjgyAmZyOgJGUkIIT3JhbmdlIEZKCE9yYW5nZSBGUgUyMDgwMVoFMjA4MDFiEWFtLWFuZHJvaWQtZ29vZ2xlahA1NjAwYTMyNTMxYWM0YjdhEzIaChQtNTU0MTY5OTAzNTc2OTYyMDU1NBICEAUU";

	private final static String searchApplicationsAndroid15Template = "CqUCCssBRFFBQUFJOEFBQUNEaDZOc1dkdUlqRVlxNFZFRnE3dkh4aFViVHNSc2VpcnFBNmxNRHltdVhEaVRsVkYyU1lySlJESDBqWDB1TkJHV0xKSU1GcEVJNFBXemlBZmhjTmlfcGJLdmVIbEhibW1hbGdaVGFVOTY1X3czdUFVcjRrRy1LNGc1WEhvVXVERVRYc2RLeEszc2xGTG1uYUlzTFE4WGhEZnRPdjZYRlh2YkFSbVFGamFzcTRnMUE5enZGRV9kM0hkbGNRbll5TG8QABjqByIPOTcwN2U0N2M4ZjQ3ZDNhKgdkcmVhbTozMgJmcjoCRlJCB0FuZHJvaWRKB0FuZHJvaWRSBjMxMDI2MFoGMzEwMjYwYgxhbS1nb29nbGUtdXMTIhISDDIwbWludXRlcy5mckAASAoU";

	private final static String searchApplicationsAndroid16Template = "CoYDCrYCRFFBQUFOb0FBQUFNSUZaaFN4SXFnWmRjSjBMRGR5anRDZTJ4MVpzMjJUcU9Qak9QcVJsSWY0UDZYWnRFVGVIY3pfOEdZeHJZd1plZ2w3OXlJQm12V1hHdnZjRWFfd1BoV2dSVUZadEJtZktXeU1tZWlhUTg4cWZpM0dBTWdEdjliMUdIb18wVWFSQU9ES0h0YkYwZ3EwNG4xd3FaYVFJNlJkOUMyYWxqRG9ZYWVkR3V2OUlhdXdURWtMUGpsSDZ5VjJ1SUZtbDhWeFJURTljMC1lMnZ0cmhiZzJnSGRGcUZ2TlByREg2SjVuR2tpYWxhQWRpazlBOEVpd3Y2YjAtUUNJNktVTko2REtrSnFBdk1EUFl0RjRHZHlPaC1DX3pKaE5fbGhHX3JTeTRJOEluYVdLLWhBdxAAGNQMIhAyMDAxNDVkYTU1NWZmMzgwKgdkcmVhbTo0MgJmcjoCRlJCAEoAUgBaAGIJYW0tZ29vZ2xlahA3MzQ4MzY3ODYxYWY2MDg5EyISEgp0cmFuc3BhcmlzMAFAAEgKFA";

	/**
	 * This is true when the SDK version string parses to 4 or more. It selects
	 * getApplicationOnMarket16 in getApplication and the newer rating template in
	 * postApplicationRating. Search and comment requests ignore it.
	 */
	private final boolean useAndroid16Templates;

	/**
	 * Uses a fixed device profile with SDK version "3". An instance built this way therefore has
	 * useAndroid16Templates false and takes the 1.5 lookup path, which rejects a comment count
	 * below 1.
	 */
	public AndroidMarketWiredService() {
		this("google-us", "en", "US", "3", "dream", "Orange F", "20801", "Orange F", "20801", "CRB21",
				"200145da555ff380", "5600a32531ac4b7a");
	}

	public AndroidMarketWiredService(String googleClientId, String language, String region, String sdkVersion,
			String device, String networkOperatorName, String networkOperatorNumeric, String simOperatorName,
			String simOperatorNumeric, String buildId, String androidId, String loggingId) {
		// Delegates to the full constructor with fixed authentication token and device id values,
		// so every instance built through this constructor shares them.
		this("YOUR_AUTH_TOKEN",
				"680182390512188730", googleClientId, language, region, sdkVersion, device, networkOperatorName,
				networkOperatorNumeric, simOperatorName, simOperatorNumeric, buildId, androidId, loggingId);
	}

	public AndroidMarketWiredService(String authenticationToken, String androidDeviceId, String googleClientId,
			String language, String region, String sdkVersion, String device, String networkOperatorName,
			String networkOperatorNumeric, String simOperatorName, String simOperatorNumeric, String buildId,
			String androidId, String loggingId) {
		super(authenticationToken, androidDeviceId, googleClientId, language, region, sdkVersion, device,
				networkOperatorName, networkOperatorNumeric, simOperatorName, simOperatorNumeric, buildId, androidId,
				loggingId);
		// The superclass already holds all the values before this parse runs. A non-numeric
		// version such as "1.6" makes Integer.parseInt throw NumberFormatException out of the
		// constructor. A value of "4" gives true and "3" gives false.
		this.useAndroid16Templates = Integer.parseInt(sdkVersion) >= 4; // API
																		// Level
																		// 4 ->
																		// Android
																		// 1.6
	}

	/**
	 * Returns nothing. The reply is only written to proto2o.txt and logged through
	 * displayProtobufResultApplications.
	 */
	public void getByPopularityApplications(int startIndex, int applicationsCount) throws MarketException {
		getApplications(startIndex, applicationsCount, false);
	}

	public void getByDateApplications(int startIndex, int applicationsCount) throws MarketException {
		getApplications(startIndex, applicationsCount, true);
	}

	/**
	 * Both listing orders share one request layout. The order code, the start index and the count
	 * go into tags 7, 8 and 9 of the message at request tag 2 then tag 4. Only the choice of
	 * template and the order code differ.
	 */
	private void getApplications(int startIndex, int applicationsCount, boolean byDate) throws MarketException {
		String templateEncoded = byDate ? getByDateApplicationsTemplate : getByPopularityApplicationsTemplate;
		ProtoBuf request = fromStringToProtoBuf(templateEncoded);
		// This dump is taken before the header is filled, so proto2i.txt holds the raw template.
		// getApplicationComments writes the same file name later with its own request.
		fromProtoBufToFile(request, "proto2i.txt");

		// Header
		fulfillTemplateHeader(request, true);

		// Ordering: 2 by date, 1 by popularity
		ProtoBuf fourthRequest = request.getProtoBuf(2).getProtoBuf(4);
		fourthRequest.setLong(7, byDate ? 2 : 1);

		// startIndex
		fourthRequest.setLong(8, startIndex);

		// applicationsCount
		fourthRequest.setLong(9, applicationsCount);

		// Let's display
		displayProtoBufRequest(request);

		// Running
		ProtoBuf result = runMarketRequest(request);
		fromProtoBufToFile(result, "proto2o.txt");

		// Display
		displayProtobufResultApplications(result);
	}

	/**
	 * The application id goes into tag 1 of request 2.5, the start index into tag 2 and the count
	 * into tag 3. The reply is read at 1.4, where each repeated tag-1 entry becomes one Comment,
	 * in reply order. Tag 3 there is parsed separately as the user's own comment.
	 */
	public ApplicationComments getApplicationComments(String applicationId, int commentStartIndex, int commentsCount)
			throws MarketException {
		ProtoBuf request = fromStringToProtoBuf(getApplicationsCommentsAndroid16Template);

		// Header
		fulfillTemplateHeader(request, false);

		// applicationId
		ProtoBuf fifthRequest = request.getProtoBuf(2).getProtoBuf(5);
		fifthRequest.setString(1, applicationId);

		// commentStartIndex
		fifthRequest.setLong(2, commentStartIndex);

		// commentsCount
		fifthRequest.setLong(3, commentsCount);

		// Running
		fromProtoBufToFile(request, "proto2i.txt");
		ProtoBuf result = runMarketRequest(request);

		// Parsing
		ProtoBuf commentRequest = result.getProtoBuf(1).getProtoBuf(4);
		List<ApplicationComments.Comment> comments = new ArrayList<ApplicationComments.Comment>();
		// When the reply holds no tag-1 entries, getCount returns 0 and the list stays empty.
		for (int i = 0; i < commentRequest.getCount(1); i++) {
			ProtoBuf aCommentRequest = commentRequest.getProtoBuf(1, i);
			ApplicationComments.Comment comment = parseApplicationResultComment(aCommentRequest);
			comments.add(comment);
		}

		// User comment
		ProtoBuf userCommentRequest = commentRequest.getProtoBuf(3);
		ApplicationComments.Comment userComment = parseApplicationResultComment(userCommentRequest);

		return new ApplicationComments(comments, userComment);
	}

	/**
	 * Both branches return an ApplicationResult, but they differ in round trips. The 1.6 branch
	 * sends a second request for comments, while the 1.5 branch sends one request that carries
	 * both queries.
	 */
	public ApplicationResult getApplication(String applicationId, int commentStartIndex, int commentsCount)
			throws MarketException {
		return useAndroid16Templates ? getApplicationOnMarket16(applicationId, commentStartIndex, commentsCount)
				: getApplicationOnMarket15(applicationId, commentStartIndex, commentsCount);
	}

	/**
	 * One request carries two queries under repeated tag 2. Entry 0, through sub-tag 4, asks for
	 * the application, and entry 1, through sub-tag 5, asks for its comments. Both answers come
	 * back in a single reply, which parseApplicationResultOnAndroid15 takes apart.
	 */
	private ApplicationResult getApplicationOnMarket15(String applicationId, int commentStartIndex, int commentsCount)
			throws MarketException {
		// This path cannot drop the comments query from its template, so a count of 0 is rejected
		// here. The 1.6 path treats 0 as "no comments" and returns null comments instead.
		if (commentsCount < 1) {
			throw new MarketException("Cannot ask for an application with no comment asked for!");
		}

		// Request
		ProtoBuf request = fromStringToProtoBuf(get1ApplicationAndroid15Template);

		// Header
		fulfillTemplateHeader(request, true);

		// applicationId in the first query
		ProtoBuf fourthRequest = request.getProtoBuf(2, 0).getProtoBuf(4);
		fourthRequest.setString(4, applicationId);
		fourthRequest.setLong(6, 1);

		// applicationId in the second query
		ProtoBuf fifthRequest = request.getProtoBuf(2, 1).getProtoBuf(5);
		fifthRequest.setString(1, applicationId);
		fifthRequest.setLong(2, commentStartIndex);
		fifthRequest.setLong(3, commentsCount);
		fifthRequest.setLong(4, 1);

		// Let's display
		displayProtoBufRequestGetApplicationAndroid15(request);

		// Running
		fromProtoBufToFile(request, "proto3i.txt");
		ProtoBuf result = runMarketRequest(request);
		fromProtoBufToFile(result, "proto3o.txt");
		log(fromProtoBufToString(result));

		return parseApplicationResultOnAndroid15(result, applicationId);
	}

	/**
	 * Only the application id is written, into tag 4 of request 2.4. Any comments are fetched by a
	 * separate call. For example, getApplication("id", 0, 10) on SDK "4" sends two requests, and a
	 * count of 0 sends one.
	 */
	private ApplicationResult getApplicationOnMarket16(String applicationId, int commentStartIndex, int commentsCount)
			throws MarketException {
		// Request
		ProtoBuf request = fromStringToProtoBuf(get1ApplicationAndroid16Template);

		// Header
		fulfillTemplateHeader(request, false);

		// applicationId in the first query
		ProtoBuf firstRequest = request.getProtoBuf(2);
		ProtoBuf fourthRequest = firstRequest.getProtoBuf(4);
		fourthRequest.setString(4, applicationId);

		// Running
		fromProtoBufToFile(request, "proto3i.txt");
		ProtoBuf result = runMarketRequest(request);
		fromProtoBufToFile(result, "proto3o.txt");
		log(fromProtoBufToString(result));

		// A commentsCount of 0 passes null comments into ApplicationResult. Any other value,
		// including a negative one, goes unchanged into the comments request.
		ApplicationComments applicationComments = commentsCount == 0 ? null : getApplicationComments(applicationId,
				commentStartIndex, commentsCount);
		return parseApplicationResultOnAndroid16(result, applicationId, applicationComments);
	}

	/**
	 * Fills only the header of its template before sending, then parses the reply the same way as
	 * a search.
	 */
	public List<ApplicationSearchResult> getTwoApplications(String application1Id, String application2Id)
			throws MarketException {
		ProtoBuf request = fromStringToProtoBuf(get2ApplicationsTemplate);
		fulfillTemplateHeader(request, true);

		// Running
		ProtoBuf result = runMarketRequest(request);
		fromProtoBufToFile(result, "proto3o.txt");

		return parseApplicationSearchResult(result);
	}

	/**
	 * The reply is dumped to proto4o.txt and logged before parsing. When the reply has no tag 3 at
	 * 1.3, the result is an empty list rather than an exception.
	 */
	public List<ApplicationSearchResult> searchApplications(String keywords, int startIndex, int applicationsCount)
			throws MarketException {
		ProtoBuf result = internalSearchApplications(keywords, startIndex, applicationsCount);
		fromProtoBufToFile(result, "proto4o.txt");
		log(fromProtoBufToString(result));
		return parseApplicationSearchResult(result);
	}

	/**
	 * Asks for one result starting at 0. An empty list gives NOT_FOUND_ERROR_CODE. More than one
	 * entry gives MULTIPLE_FOUND_ERROR_CODE, which can only happen if the reply holds more entries
	 * than the count of 1 asked for.
	 */
	public ApplicationSearchResult searchSingleApplication(String keywords) throws MarketException {
		ProtoBuf result = internalSearchApplications(keywords, 0, 1);
		fromProtoBufToFile(result, "proto4o.txt");
		log(fromProtoBufToString(result));
		List<ApplicationSearchResult> searchResult = parseApplicationSearchResult(result);
		if (searchResult.size() == 0) {
			throw new MarketException(MarketException.NOT_FOUND_ERROR_CODE, "Could not find any application with the keywords '" + keywords + "'");
		}
		if (searchResult.size() > 1) {
			throw new MarketException(MarketException.MULTIPLE_FOUND_ERROR_CODE, "More than one application has been found with the keywords '" + keywords
					+ "'");
		}
		return searchResult.get(0);
	}

	/**
	 * Turns the editor into a search keyword, so editor "X" is searched as "pub:X" with the same
	 * paging.
	 */
	public List<ApplicationSearchResult> searchApplicationsByEditor(String editor, int startIndex, int applicationsCount)
			throws MarketException {
		return searchApplications("pub:" + editor, startIndex, applicationsCount);
	}

	/**
	 * The template carries no query fields to fill, so only the header is set.
	 * displayProtoBufRequest runs before fulfillTemplateHeader, which means the logged header
	 * holds the template's own values and not this instance's.
	 */
	public List<ApplicationSearchResult> getInstalledApplications() throws MarketException {
		ProtoBuf request = fromStringToProtoBuf(getInstalledApplicationsTemplate);
		displayProtoBufRequest(request);
		fulfillTemplateHeader(request, false);
		fromProtoBufToFile(request, "proto5i.txt");

		// Running
		ProtoBuf result = runMarketRequest(request);
		fromProtoBufToFile(result, "proto5o.txt");

		return parseApplicationSearchResult(result);
	}

	/**
	 * Reads the same tag paths that getApplicationOnMarket15 writes: the id at 2[0].4 tag 4, and
	 * the id, start and count at 2[1].5 tags 1 to 3. It can be used to check a built request, and
	 * it writes proto1i.txt.
	 */
	public void displayProtoBufRequestGetApplicationAndroid15(ProtoBuf request) {
		ProtoBuf headerRequest = request.getProtoBuf(1);
		displayProtoBufRequestHeader(headerRequest);

		// applicationId in the first query
		ProtoBuf fourthRequest = request.getProtoBuf(2, 0).getProtoBuf(4);
		String applicationId = fourthRequest.getString(4);
		log("applicationId=" + applicationId);

		// applicationId in the second query
		ProtoBuf fifthRequest = request.getProtoBuf(2, 1).getProtoBuf(5);
		String applicationId2 = fifthRequest.getString(1);
		log("applicationId=" + applicationId2);
		long commentStartIndex = fifthRequest.getLong(2);
		log("commentStartIndex=" + commentStartIndex);
		long commentsCount = fifthRequest.getLong(3);
		log("commentsCount=" + commentsCount);

		fromProtoBufToFile(request, "proto1i.txt");
	}

	/**
	 * Mirrors internalSearchApplications by reading keywords, start index and count back from tags
	 * 2, 8 and 9 of request 2.4.
	 */
	public void displayProtobufRequestSearchApplications(ProtoBuf request) throws MarketException {
		ProtoBuf headerRequest = request.getProtoBuf(1);
		displayProtoBufRequestHeader(headerRequest);

		ProtoBuf secondRequest = request.getProtoBuf(2);
		ProtoBuf fourthRequest = secondRequest.getProtoBuf(4);

		String keywords = fourthRequest.getString(2);
		log("keywords=" + keywords);
		long startIndex = fourthRequest.getLong(8);
		log("startIndex=" + startIndex);
		long count = fourthRequest.getLong(9);
		log("count=" + count);
	}

	/**
	 * Reads the 2.6 message shared by the rating and comment requests. Its tag 1 holds the
	 * application id, and the nested tag 2 message holds the comment or the rating.
	 */
	public void displayProtoBufRequestRating(ProtoBuf request) {
		ProtoBuf headerRequest = request.getProtoBuf(1);
		displayProtoBufRequestHeader(headerRequest);

		ProtoBuf sixthRequest = request.getProtoBuf(2).getProtoBuf(6);
		String applicationId = sixthRequest.getString(1);
		log("userId=" + applicationId);

		ProtoBuf thirdRequest = sixthRequest.getProtoBuf(2);
		// Both checks are needed because postApplicationComment writes inner tag 1 (text) and
		// postApplicationRating writes inner tag 2 (rating), so either one may be absent.
		if (thirdRequest.has(1)) {
			String comment = thirdRequest.getString(1);
			log("comment=" + comment);
		}
		if (thirdRequest.has(2)) {
			int rating = thirdRequest.getInt(2);
			log("rating=" + rating);
		}
	}

	/**
	 * Walks every repeated tag-2 entry of an icon request and logs the application id from that
	 * entry's tag 11.
	 */
	public void displayProtobufRequestGetIcon(ProtoBuf request) {
		ProtoBuf headerRequest = request.getProtoBuf(1);
		displayProtoBufRequestHeader(headerRequest);

		for (int i = 0; i < request.getCount(2); i++) {
			ProtoBuf request2 = request.getProtoBuf(2, i);
			ProtoBuf request2_11 = request2.getProtoBuf(11);

			String applicationId = request2_11.getString(1);

			// Only tag 5 is checked. Tags 6 and 7 are read on the assumption that they come
			// together with it.
			if (request2_11.has(5)) { // Screen capture size
				int screenWidth = request2_11.getInt(5);
				int screenHeight = request2_11.getInt(6);
				int screenDensity = request2_11.getInt(7);
				log("applicationId=" + applicationId + ",screenWidth=" + screenWidth + ",screenHeight=" + screenHeight
						+ ",screenDensity=" + screenDensity);
			} else {
				log("applicationId=" + applicationId);
			}
		}
	}

	/**
	 * The application id becomes the assetId query parameter, and the device id comes from the
	 * superclass field androidDeviceId. The authentication token is sent as the ANDROID cookie.
	 * The caller gets the response body stream and must read and close it.
	 */
	public InputStream getApplicationInstallationPackage(String applicationId) throws MarketException {
		String urlString = "https://android.clients.google.com/market/download/Download?assetId=" + applicationId
				+ "&userId=950362978096&deviceId=" + androidDeviceId;
		HttpGet httpGet = new HttpGet(urlString);
		httpGet.addHeader("Cookie", "ANDROID=" + authenticationToken);
		httpGet.addHeader("User-Agent", "AndroidDownloadManager");
		log("Running the HTTP GET request at '" + urlString + "'");

		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpResponse response;
		try {
			// Any exception from execute, whether I/O or protocol, is wrapped in a MarketException
			// with the application id and the cause attached.
			response = httpClient.execute(httpGet);
		} catch (Exception e) {
			throw new MarketException(
					"An error occurred while executing the Android Market application package download request for the application with id '"
							+ applicationId + "'!", e);
		}

		// The status is checked before the body is touched, so a 403, for example, fails with a
		// message holding '403' and no stream is returned.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new MarketException("Android Market bad response with status '"
					+ response.getStatusLine().getStatusCode() + "'!");

		try {
			return response.getEntity().getContent();
		} catch (Exception e) {
			throw new MarketException(
					"An error occurred while interpreting the result of the Android Market application package download request for the application with id '"
							+ applicationId + "'!", e);
		}
	}

	/**
	 * The template is chosen by useAndroid16Templates, and the same flag is passed as the third
	 * argument of fulfillTemplateHeader. The id goes into 2.6 tag 1 and the rating into inner tag
	 * 2. The rating is sent as given, with no range check. The reply is only dumped and logged.
	 */
	public void postApplicationRating(String applicationId, int rating) throws MarketException {
		boolean is182Android = this.useAndroid16Templates;

		String templateEncoded = is182Android ? postApplicationRatingAndroidMarket182Template
				: postApplicationRatingAndroid15Template;
		ProtoBuf request = fromStringToProtoBuf(templateEncoded);

		fulfillTemplateHeader(request, true, is182Android);

		ProtoBuf rateRequest = request.getProtoBuf(2).getProtoBuf(6);
		rateRequest.setString(1, applicationId);

		ProtoBuf rateRequest2 = rateRequest.getProtoBuf(2);
		rateRequest2.setLong(2, rating);

		// Running
		fromProtoBufToFile(request, "protori.txt");
		ProtoBuf result = runMarketRequest(request);
		fromProtoBufToFile(result, "protoro.txt");
		log(fromProtoBufToString(result));
	}

	/**
	 * Uses one template whatever the SDK version. The text goes into inner tag 1 of request 2.6,
	 * replacing the text the template already carries there.
	 */
	public void postApplicationComment(String applicationId, String comment) throws MarketException {
		ProtoBuf request = fromStringToProtoBuf(postApplicationCommentTemplate);

		fulfillTemplateHeader(request, true);

		ProtoBuf rateRequest = request.getProtoBuf(2).getProtoBuf(6);
		rateRequest.setString(1, applicationId);

		ProtoBuf rateRequest2 = rateRequest.getProtoBuf(2);
		rateRequest2.setString(1, comment);

		// Running
		fromProtoBufToFile(request, "protoci.txt");
		ProtoBuf result = runMarketRequest(request);
		fromProtoBufToFile(result, "protoco.txt");
		log(fromProtoBufToString(result));
	}

	/**
	 * A ScreenCapture request expands into six entries for the same id, with indexes 0 to 5 sent
	 * in tag 4. Any other type sends one entry with no index. The returned list holds one byte
	 * array per entry, so six for screen captures and one otherwise.
	 */
	public List<byte[]> getIcon(String applicationId, ResourceType resourceType) throws MarketException {
		List<String> applicationIds;
		List<ResourceType> resourceTypes;
		List<Integer> indexes = null;

		if (resourceType == ResourceType.ScreenCapture) {
			applicationIds = new ArrayList<String>();
			resourceTypes = new ArrayList<ResourceType>();
			indexes = new ArrayList<Integer>();
			for (int i = 0; i < 6; i++) {
				applicationIds.add(applicationId);
				resourceTypes.add(ResourceType.ScreenCapture);
				indexes.add(i);
			}
		} else {
			applicationIds = new ArrayList<String>();
			applicationIds.add(applicationId);
			resourceTypes = new ArrayList<ResourceType>();
			resourceTypes.add(resourceType);
		}

		return getTenIcons(applicationIds, resourceTypes, indexes);
	}

	/**
	 * Repeats the single resource type once per id so that the two lists line up by position, then
	 * delegates.
	 */
	public List<byte[]> getIcons(List<String> applicationIds, ResourceType resourceType) throws MarketException {
		List<ResourceType> resourceTypes = new ArrayList<ResourceType>();
		for (int i = 0; i < applicationIds.size(); i++) {
			resourceTypes.add(resourceType);
		}

		return getIcons(applicationIds, resourceTypes);
	}

	/**
	 * Ids are sent in slices of ten and the results are joined in input order. For example, 23 ids
	 * give the slices [0,10), [10,20) and [20,23), so three requests. resourceTypes must be at
	 * least as long as applicationIds, or subList throws IndexOutOfBoundsException. An empty list
	 * sends nothing and returns an empty list.
	 */
	public List<byte[]> getIcons(List<String> applicationIds, List<ResourceType> resourceTypes) throws MarketException {
		List<byte[]> icons = new ArrayList<byte[]>();

		// At most ten icons per query, as the request template holds ten
		// entries
		for (int i = 0; i < applicationIds.size(); i += 10) {
			List<String> currentApplicationIds = applicationIds.subList(i, Math.min(applicationIds.size(), i + 10));

			List<ResourceType> currentResourceTypes = resourceTypes.subList(i,
					Math.min(applicationIds.size(), i + 10));

			List<byte[]> currentInfos = getTenIcons(currentApplicationIds, currentResourceTypes, null);
			icons.addAll(currentInfos);
		}

		return icons;
	}

	/**
	 * Precondition: at most ten ids, because the template holds ten entries. resourceTypes, and
	 * indexes when it is not null, must line up with applicationIds by position. The fields of
	 * entry i go into its tag 11 message: id in tag 1, resource code in tag 3, index in tag 4.
	 */
	private List<byte[]> getTenIcons(List<String> applicationIds, List<ResourceType> resourceTypes,
			List<Integer> indexes) throws MarketException {
		// Request
		ProtoBuf request = fromStringToProtoBuf(get10IconsAndroidMarket3002306Template);

		// Header
		fulfillTemplateHeader(request, true);

		// For each applicationId/resourceType
		int i = 0;
		for (String applicationId : applicationIds) {
			ProtoBuf eleventhRequest = request.getProtoBuf(2, i).getProtoBuf(11);
			eleventhRequest.setString(1, applicationId);

			int resourceInt;
			// Switching on a null ResourceType throws NullPointerException, so every position
			// needs a type.
			switch (resourceTypes.get(i)) {
			case PromotionalImage:
				resourceInt = 3;
				break;
			case ScreenCapture:
				resourceInt = 1;
				break;
			default:
				resourceInt = 0;
				break;
			}
			eleventhRequest.setInt(3, resourceInt);
			if (indexes != null) {
				// The index is sent as a decimal string, so screen capture 3 is written as "3".
				eleventhRequest.setString(4, Integer.toString(indexes.get(i)));
			}

			i++;
		}

		// Removing the unused template entries
		if (i < 10) {
			for (int j = i; j < 10; j++) {
				// The code always removes position i, because each removal shifts the later
				// entries down. With six ids, for example, four removals at position 6 drop the
				// template entries 6 to 9.
				request.remove(2, i);
			}
		}

		// Running
		ProtoBuf result = runMarketRequest(request);
		fromProtoBufToFile(result, "proto12o.txt");

		// Reply entry i is decoded by parseProtobufResultGetIcon for each requested id, so the
		// output order matches the input order.
		List<byte[]> applicationBytes = new ArrayList<byte[]>(10);
		for (i = 0; i < applicationIds.size(); i++) {
			applicationBytes.add(parseProtobufResultGetIcon(result, i));
		}

		return applicationBytes;
	}

	/**
	 * Always uses the 1.6 search template, whatever useAndroid16Templates says. The keywords,
	 * start index and count go into tags 2, 8 and 9 of request 2.4, and the raw reply is returned
	 * for the caller to parse.
	 */
	private ProtoBuf internalSearchApplications(String keywords, int startIndex, int applicationsCount)
			throws MarketException {
		ProtoBuf request = fromStringToProtoBuf(searchApplicationsAndroid16Template);

		fulfillTemplateHeader(request, false);

		ProtoBuf fourthRequest = request.getProtoBuf(2).getProtoBuf(4);
		fourthRequest.setString(2, keywords);
		fourthRequest.setLong(8, startIndex);
		fourthRequest.setLong(9, applicationsCount);

		// Running
		return runMarketRequest(request);
	}

	/**
	 * Logs header tags 2 to 12 from request tag 1. Tags 2 and 5 are logged without labels, and the
	 * token tag is never read.
	 */
	private void displayProtoBufRequestHeader(ProtoBuf headerRequest) {
		// The authentication token is not written to the log
		log("token=***");
		log(headerRequest.getLong(2));
		log("server version=" + headerRequest.getLong(3));
		log("androidId=" + headerRequest.getString(4));
		log(headerRequest.getString(5));
		log("lang=" + headerRequest.getString(6));
		log("country=" + headerRequest.getString(7));
		log("network operator name=" + headerRequest.getString(8));
		log("sim operator name=" + headerRequest.getString(9));
		log("network operator numeric=" + headerRequest.getString(10));
		log("sim operator numeric=" + headerRequest.getString(11));
		log("market=" + headerRequest.getString(12));
	}

	/**
	 * Walks the same path as parseApplicationSearchResult, repeated entries at 1.3 tag 1. It also
	 * logs tags 3, 6, 22 and 25 without labels. It has no has(3) check, unlike the parser.
	 */
	private void displayProtobufResultApplications(ProtoBuf response) {
		ProtoBuf firstPart = response.getProtoBuf(1);
		ProtoBuf secondPart = firstPart.getProtoBuf(3);
		for (int i = 0; i < secondPart.getCount(1); i++) {
			log("--------------");
			ProtoBuf applicationProtoBuf = secondPart.getProtoBuf(1, i);
			log(applicationProtoBuf.getString(1)); // applicationId
			log(applicationProtoBuf.getString(2)); // name
			log(applicationProtoBuf.getLong(3));
			log(applicationProtoBuf.getString(4)); // editorName
			log(applicationProtoBuf.getString(5)); // version
			log(applicationProtoBuf.getString(6));
			log(applicationProtoBuf.getString(7)); // strRating
			log(applicationProtoBuf.getLong(8)); // strRatingCount
			log(applicationProtoBuf.getString(22));
			log(applicationProtoBuf.getString(24)); // packageName
			log(applicationProtoBuf.getLong(25));
			log("--------------");
		}
	}

	/**
	 * Parse the Android Market application result on Android 1.6.
	 */
	public final ApplicationResult parseApplicationResultOnAndroid16(ProtoBuf protoBuf, String applicationId,
			ApplicationComments applicationComments) throws MarketException {

		// Only the first tag-1 entry of the reply is used. A missing tag 3 there is treated as
		// "application not found" and raised as a MarketException.
		ProtoBuf protoBuf2 = protoBuf.getProtoBuf(1, 0);
		if (!protoBuf2.has(3))
			throw new MarketException("Could not find the Android with id '" + applicationId + "' on the Android Market!");

		// The basic application information
		ProtoBuf protoBuf23 = protoBuf2.getProtoBuf(3);
		ProtoBuf protoBuf231 = protoBuf23.getProtoBuf(1);
		String applicationName = protoBuf231.getString(2);
		String applicationEditor = protoBuf231.getString(4);
		String applicationVersionName = protoBuf231.getString(5);
		String applicationAverageRating = protoBuf231.getString(7);
		int applicationRatingsCount = protoBuf231.getInt(8);

		// The description part of the application
		ProtoBuf protoBuf2312 = protoBuf231.getProtoBuf(12);
		String applicationDescription = protoBuf2312.getString(13);
		int applicationSizeInBytes = protoBuf2312.getInt(16);
		String applicationCategory = protoBuf2312.getString(18);
		String applicationUrl = protoBuf2312.getString(27);

		String applicationPackageName = protoBuf231.getString(24);
		int applicationVersionCode = protoBuf231.getInt(25);

		String applicationPriceCurrency;
		float applicationPrice;

		// Tag 32 decides whether there is a price. With it, tag 33 is an amount in millionths, so
		// 1990000 becomes 1.99f. Without it, the currency is null and the price is 0. A float
		// keeps about seven significant digits.
		if (protoBuf231.has(32)) {
			applicationPriceCurrency = protoBuf231.getString(32);
			long priceLong = protoBuf231.getLong(33);
			applicationPrice = priceLong / 1000000f;
		} else {
			applicationPriceCurrency = null;
			applicationPrice = 0;
		}

		return new ApplicationResult(applicationId, applicationPackageName, applicationName, applicationVersionName,
				applicationAverageRating, applicationRatingsCount, applicationUrl, applicationComments,
				applicationVersionCode, applicationDescription, applicationCategory, applicationEditor,
				applicationSizeInBytes, applicationPrice, applicationPriceCurrency);
	}

	/**
	 * Reads each repeated tag-1 entry at reply 1.3 in reply order. When tag 3 is absent the empty
	 * list is returned, and searchSingleApplication relies on that to report NOT_FOUND.
	 */
	public List<ApplicationSearchResult> parseApplicationSearchResult(ProtoBuf protoBuf) {
		List<ApplicationSearchResult> applicationSearchResults = new ArrayList<ApplicationSearchResult>();

		ProtoBuf firstPart = protoBuf.getProtoBuf(1);
		if (firstPart.has(3)) {
			ProtoBuf secondPart = firstPart.getProtoBuf(3);
			for (int i = 0; i < secondPart.getCount(1); i++) {
				ProtoBuf applicationProtoBuf = secondPart.getProtoBuf(1, i);
				String applicationId = applicationProtoBuf.getString(1); // applicationId
				String name = applicationProtoBuf.getString(2); // name
				String version = applicationProtoBuf.getString(5); // version
				String strRating = applicationProtoBuf.getString(7); // strRating
				int strRatingCount = applicationProtoBuf.getInt(8); // strRatingCount
				String packageName = applicationProtoBuf.getString(24); // packageName
				// Field 25 is the version code; the message holds no comments count
				int commentsCount = 0;

				// Every result gets a comments count of 0, because the search reply carries no
				// such field.
				applicationSearchResults.add(new ApplicationSearchResult(applicationId, packageName, name, version,
						strRating, strRatingCount, commentsCount));
			}
		}

		return applicationSearchResults;
	}

}
