<pMenu>
  <menuOption>
    <name>Sales overview</name>
    <source><sourceType>suffixUrl</sourceType><sourceContent>salesView.xml</sourceContent></source>
  </menuOption>
</pMenu>
