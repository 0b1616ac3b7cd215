// Stand-in for the Kingdee Cosmic platform: the user service a filter builder asks about the current user.
package kd.bos.servicehelper.user;

public class UserService {
}
