package backend;

/**
 * The configuration operation and FORGOTPWD of the backend stand-in.
 */
class ConfigOps {
    void register(Backend backend) {
    }
}
