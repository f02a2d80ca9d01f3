// Stand-in for the sing-box core's (libbox) standalone command client: one-shot commands to the running engine.
package io.nekohasekai.libbox;

public final class StandaloneCommandClient {
    StandaloneCommandClient() {
    }

    public void serviceReload() throws Exception {
        attached().reload();
    }

    public void selectOutbound(String groupTag, String outboundTag) throws Exception {
        attached().selectOutbound(groupTag, outboundTag);
    }

    public void urlTest(String groupTag) throws Exception {
        attached().urlTest(groupTag);
    }

    private static CoreService attached() throws Exception {
        CoreService service = CoreService.current();
        if (service == null) throw new Exception("service not attached");
        return service;
    }
}
