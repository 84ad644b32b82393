// Stand-in for the AWS SDK's AmazonClientException.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {
}
