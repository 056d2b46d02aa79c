Stand-in for the solar lab's ssw_service_make_movie CGI: served as a plain file, so every request (the query is ignored) answers 200 with this text.
