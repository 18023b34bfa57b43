welcome = { -> "Type view, run or man for the service's commands, shutdown to stop it, bye to leave.\n" }
prompt = { -> "> " }
