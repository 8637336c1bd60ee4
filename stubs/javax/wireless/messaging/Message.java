// Stand-in for the operator's SMS billing service: WMA (JSR 120) is not served by the host.
package javax.wireless.messaging;

public interface Message {
}
